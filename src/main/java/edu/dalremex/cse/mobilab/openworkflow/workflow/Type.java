package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * Defines a type.
 */
public interface Type
{
   /**
    * Tests for an instance of this type.
    *
    * @param arg the value we're testing for instance-ness.
    * @return true if the passed-in value is an instance of this type.
    */
   public boolean isInstance(Object arg);
}
