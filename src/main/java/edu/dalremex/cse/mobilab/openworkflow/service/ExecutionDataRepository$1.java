/*
 * Empty package-private class that declares no members or behavior.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

class ExecutionDataRepository$1 {
}
