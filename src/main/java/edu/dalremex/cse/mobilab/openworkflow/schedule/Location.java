package edu.dalremex.cse.mobilab.openworkflow.schedule;

/**
 * Represents the location of a commitment in a schedule.
 */
public interface Location
{
   /**
    * Represents the location in a form suitable for use by users, such as
    * in displayed text.
    */
   String getDisplayName();
}
