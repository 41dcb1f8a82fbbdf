package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Opaquely identifies a host that can collaborate with the local instance.
 */
public interface HostId {
}
