package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * A set of values of a single Type. ValueSetImpl requires both operands to share that type, and
 * its intersect returns null when nothing is shared.
 */
public interface ValueSet
{
   /** @return the type of the values represented. */
   public Type getType();

   /**
    * Intersects this value set with the passed-in value set.
    *
    * @param valueSet the value set to intersect with
    * @return the new value set.
    */
   public ValueSet intersect(ValueSet valueSet);

   /**
    * @return a string representation of this object for use in the middle of other strings; for
    *         example, as a component in a larger output line. This string is never empty.
    */
   public String toCompactString();

   /**
    * @param valueSet the value set being tested
    * @return true if the passed-in value set is a subset of this value set.
    */
   public boolean isDominatorOf(ValueSet valueSet);
}
