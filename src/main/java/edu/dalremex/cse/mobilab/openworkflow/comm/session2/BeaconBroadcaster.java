/*
 * Contract for repeatedly sending a local beacon, with an adjustable interval.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public interface BeaconBroadcaster
{

   void start();


   boolean stop();


   void setPeriod( long period );

}
