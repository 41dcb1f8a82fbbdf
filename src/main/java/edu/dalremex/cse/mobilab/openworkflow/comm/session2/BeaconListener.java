/*
 * Callback that receives a beacon heard from a remote peer.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public interface BeaconListener
{
   void handleBeacon( Beacon remoteBeacon );
}
