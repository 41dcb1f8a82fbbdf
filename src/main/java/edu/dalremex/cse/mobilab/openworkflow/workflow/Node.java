/*
 * Describes any workflow node by its junction kind.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * Node
 */
public interface Node
{
    Junction getJunction();
}
