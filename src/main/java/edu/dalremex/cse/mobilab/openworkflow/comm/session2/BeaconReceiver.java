/*
 * Contract for a component that listens for beacons between start and stop and hands them to
 * registered listeners.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public interface BeaconReceiver
{
   void start();


   void stop();


   void addBeaconListener( BeaconListener beaconListener );


   void removeBeaconListener( BeaconListener beaconListener );

}
