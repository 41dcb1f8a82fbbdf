package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

/**
 * Placeholder internal commitment with neither a time period nor a
 * location.  See also
 * {@link InitialPlaceholderCommitment}.
 */
public class FinalPlaceholderCommitment
      implements ScheduleManager.InternalCommitment
{
   /**
    * One shared instance is enough because the class holds no state.
    */
   public static final FinalPlaceholderCommitment INSTANCE =
         new FinalPlaceholderCommitment();

   public TimePeriod getTimePeriod()
   {
      // A placeholder has no time period, so callers must never ask it for one. Both getters fail
      // with an assertion.
      throw Assert.statementNeverExecuted();
   }

   public Location getLocation()
   {
      throw Assert.statementNeverExecuted();
   }
}
