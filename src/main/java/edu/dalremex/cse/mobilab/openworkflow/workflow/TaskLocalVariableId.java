/*
 * Immutable identifier for a task-local variable, keyed by a Position (precondition, postcondition
 * or contract), a condition number and an attribute name. The constructor checks all three.
 * Equality, hashing and ordering all use the same three fields, so instances work as map keys.
 * Ordering compares class names first, so these ids can be sorted together with other VariableId
 * kinds.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class TaskLocalVariableId implements VariableId, Serializable
{
   public enum Position
   {
      PRECONDITION,
      POSTCONDITION,
      CONTRACT
   }

   public TaskLocalVariableId(Position position, int nConditionId, String sAttributeName)
   {
      Require.neqNull(position, "position");
      Require.geqZero(nConditionId, "nConditionId");
      // Contract variables are required to use condition id 0, so a contract variable is told
      // apart only by its attribute name.
      if (Position.CONTRACT == position)
         Require.eqZero(nConditionId, "nConditionId");
      Require.nonempty(sAttributeName, "sAttributeName");
      m_position = position;
      m_nConditionId = nConditionId;
      m_sAttributeName = sAttributeName;
   }

   public Position getPosition()
   {
      return m_position;
   }

   public int getConditionId()
   {
      return m_nConditionId;
   }

   public String getAttributeName()
   {
      return m_sAttributeName;
   }

   public int compareTo(VariableId variableId)
   {
      Require.neqNull(variableId, "variableId", 1);
      // Ordering by class name first lets ids of different VariableId classes be compared; the
      // cast below is reached only when the names match.
      int nRelation = getClass().getName().compareTo(variableId.getClass().getName());
      if (0 != nRelation)
         return nRelation;

      final TaskLocalVariableId taskLocalVariableId = (TaskLocalVariableId)variableId;
      // Enum order follows declaration order: PRECONDITION before POSTCONDITION before CONTRACT.
      nRelation = m_position.compareTo(taskLocalVariableId.m_position);
      if (0 != nRelation)
         return nRelation;

      // Ties on position fall to the condition id in ascending order, then to the attribute name
      // in String order.
      if (m_nConditionId < taskLocalVariableId.m_nConditionId)
         return -1;
      if (m_nConditionId > taskLocalVariableId.m_nConditionId)
         return 1;

      return m_sAttributeName.compareTo(taskLocalVariableId.m_sAttributeName);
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

      final TaskLocalVariableId taskLocalVariableId = (TaskLocalVariableId)that;
      if (m_nConditionId != taskLocalVariableId.m_nConditionId)
         return false;
      if (m_position != taskLocalVariableId.m_position)
         return false;
      if (!m_sAttributeName.equals(taskLocalVariableId.m_sAttributeName))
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
      int result;
      result = m_position.hashCode();
      result = 31 * result + m_nConditionId;
      result = 31 * result + m_sAttributeName.hashCode();
      return result;
   }

   /** Returns a string representation of this object. */
   public String toString()
   {
      // For PRECONDITION, condition 2 and attribute "x" this gives {TLVI PRE:2:x}; CONTRACT is
      // shown as CT.
      return "{TLVI " +
             (m_position == Position.POSTCONDITION ? "POST" : (m_position == Position.PRECONDITION ? "PRE" : "CT")) +
             ":" + m_nConditionId +
             ":" + m_sAttributeName +
             "}";
   }

   private final Position m_position;
   private final int m_nConditionId;
   private final String m_sAttributeName;
}
