/*
 * Shared Type constants for Boolean, Integer, Long and String values, each a TypeImpl checked
 * through isInstance.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

public interface Types
{
   public static final Type BOOLEAN = new TypeImpl(Boolean.class);
   public static final Type INTEGER = new TypeImpl(Integer.class);
   public static final Type LONG = new TypeImpl(Long.class);
   public static final Type STRING = new TypeImpl(String.class);
}
