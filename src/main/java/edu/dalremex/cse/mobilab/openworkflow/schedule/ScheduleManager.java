package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

/**
 * Maintains a model of the user's schedule of internal and external
 * commitments.
 */
public interface ScheduleManager extends Disposable
{
   /**
    * Represents something put on a schedule.
    */
   interface Commitment
   {
      /**
       * The placeholder commitments in this package fail on this call. Callers holding an
       * InternalCommitment must rule those out before asking for its time period.
       */
      TimePeriod getTimePeriod();

      /**
       * Tells the geographic location of the commitment.
       */
      Location getLocation();
   }

   /**
    * Represents a commitment added to the schedule from outside, such as
    * from a user's calendar.
    */
   interface ExternalCommitment extends Commitment
   {
   }

   /**
    * Represents a commitment that may be replaced or removed through the
    * schedule manager.
    */
   interface InternalCommitment extends Commitment
   {
   }

   /**
    * Receives notifications from a
    * {@link ScheduleManager}
    * about changes in commitments.
    */
   interface CommitmentListener
   {
      /**
       * Notifies the subscriber that a commitment has changed.
       */
      void updateCommitment(
            Commitment oldCommitment,
            Commitment newCommitment);
   }

   /**
    * Receives notifications from a
    * {@link ScheduleManager}
    * about changes in internal commitments.
    */
   interface InternalCommitmentListener
   {
      /**
       * Notifies the subscriber that an internal commitment has changed.
       */
      void updateInternalCommitment(
            InternalCommitment oldCommitment,
            InternalCommitment newCommitment);
   }

   /**
    * Receives notifications from a
    * {@link ScheduleManager}
    * about changes in external commitments.
    */
   interface ExternalCommitmentListener
   {
      /**
       * Notifies the subscriber that an external commitment has changed.
       */
      void updateExternalCommitment(
            ExternalCommitment oldCommitment,
            ExternalCommitment newCommitment);
   }

   /**
    * Adds an external commitment, such as from a user's calendar, to the
    * schedule.
    */
   void addExternalCommitmentToSchedule(ExternalCommitment commitment);

   /**
    * Subscribes a listener to receive notifications about external
    * commitment updates.
    */
   void subscribeExternalCommitments(ExternalCommitmentListener listener);

   /**
    * Stops a listener from receiving notifications about external
    * commitment updates.
    */
   void unsubscribeExternalCommitments(ExternalCommitmentListener listener);

   /**
    * Removes an external commitment from the schedule.
    */
   void removeExternalCommitmentFromSchedule(ExternalCommitment commitment);

   /**
    * Tells the commitments before and after an internal commitment,
    * relevant for travel to and from it.
    */
   interface CommitmentTravelDetails
   {
      /**
       * Neighbours are typed as InternalCommitment, so either one may be a placeholder.
       * InitialPlaceholderCommitment gives a location but no time period, and
       * FinalPlaceholderCommitment gives neither, so check the type before calling either getter.
       */
      InternalCommitment getPreviousCommitment();
      InternalCommitment getNextCommitment();
   }

   /**
    * Returns details about the commitments relevant for travel needed
    * for a particular internal commitment.
    */
   CommitmentTravelDetails getInternalCommitmentTravelDetails(
         InternalCommitment commitment);

   /**
    * Adds an internal commitment to the schedule.
    *
    * @param commitment commitment to be added to the schedule
    *
    * @return
    *    <code>true</code> if the commitment was added to the schedule.
    */
   boolean addInternalCommitmentToSchedule(InternalCommitment commitment);

   /**
    * Removes an internal commitment from the schedule.
    */
   void removeInternalCommitmentFromSchedule(InternalCommitment commitment);

   /**
    * Replaces an internal commitment with another one.
    */
   boolean replaceInternalCommitment(
         InternalCommitment oldCommitment,
         InternalCommitment newCommitment);

   /**
    * Subscribes a listener to receive notifications about internal
    * commitment updates through
    * {@link InternalCommitmentListener#updateInternalCommitment}.
    */
   void subscribeInternalCommitments(InternalCommitmentListener listener);

   /**
    * Stops a listener from receiving notifications about internal
    * commitment updates.
    */
   void unsubscribeInternalCommitments(InternalCommitmentListener listener);

   /**
    * Tells the geographic location where the user starts.
    */
   Location getStartLocation();

   /**
    * Looks through the schedule to find where the user is supposed to
    * be at a particular instant.
    */
   Location getScheduledLocation(Time time);

   /**
    * Tells till when the user can stay at the location scheduled for a
    * particular instant.
    *
    * @return the end of the scheduled loitering window
    * including the given instant.
    */
   Time getEndOfScheduledLoiteringWindow(Time instant);
}
