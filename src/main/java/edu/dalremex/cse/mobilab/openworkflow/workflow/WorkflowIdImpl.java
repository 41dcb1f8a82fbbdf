package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * Identifier wrapping a non-empty string. Equality and hash use only that string.
 */
public class WorkflowIdImpl implements WorkflowId, Serializable
{
   public WorkflowIdImpl(String sId)
   {
      Require.nonempty(sId, "sId");
      m_sId = sId;
   }

   /**
    * Tests this instance for equality with the passed-in object.
    *
    * @param that the object to be tested for equality with this instance.
    */
   public boolean equals(Object that)
   {
      if (this == that)
         return true;
      if (null == that || getClass() != that.getClass())
         return false;

      final WorkflowIdImpl workflowId = (WorkflowIdImpl)that;
      if (!m_sId.equals(workflowId.m_sId))
         return false;
      return true;
   }

   /**
    * Returns a hash code value for this object.
    *
    * @return a hash code value for this object.
    */
   public int hashCode()
   {
      return m_sId.hashCode();
   }

   /** Returns a string representation of this object. */
   public String toString()
   {
      // Returns the raw id, so equal ids print identically.
      return m_sId;
   }

   private final String m_sId;
}
