/*
 * Marker type for filters carried by subscribe requests; it declares no methods.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public interface GenericFilter
{
}
