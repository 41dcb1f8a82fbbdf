package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * Placeholder internal commitment that has an initial location but no
 * time period.  See also
 * {@link FinalPlaceholderCommitment}.
 */
public class InitialPlaceholderCommitment
      implements ScheduleManager.InternalCommitment
{
   /**
    * The location must be non-null; it is the only thing this placeholder can report.
    */
   public InitialPlaceholderCommitment(Location initialLocation)
   {
      Require.neqNull(initialLocation, "initialLocation");

      m_initialLocation = initialLocation;
   }

   public TimePeriod getTimePeriod()
   {
      // There is no time period here, so callers must recognise this placeholder before asking for
      // one.
      throw Assert.statementNeverExecuted();
   }

   public Location getLocation()
   {
      return m_initialLocation;
   }

   private final Location m_initialLocation;
}
