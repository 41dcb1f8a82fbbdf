/*
 * Immutable millisecond duration: plus and minus return new instances, and equality, ordering and
 * hashing all depend on the single long value.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * Represents a duration.  Keeps value internally in milliseconds.
 */
public class DurationImpl implements Duration, Serializable
{
   public DurationImpl(long nValue)
   {
      m_nValue = nValue;
   }

   public long getValue()
   {
      return m_nValue;
   }

   public Duration plus(Duration duration)
   {
      Require.neqNull(duration, "duration");
      // Plain long addition is used, so a result past the long range wraps around; for example,
      // 1000 plus 500 gives a duration of 1500.
      return new DurationImpl(m_nValue + duration.getValue());
   }

   public Duration minus(Duration duration)
   {
      Require.neqNull(duration, "duration");
      return new DurationImpl(m_nValue - duration.getValue());
   }

   public int compareTo(Duration rightDuration)
   {
      Require.neqNull(rightDuration, "rightDuration");

      if (m_nValue < rightDuration.getValue())
      {
         return -1;
      }

      else if (m_nValue > rightDuration.getValue())
      {
         return 1;
      }

      return 0;
   }

   public boolean equals(Object that)
   {
      if (this == that)
      {
         return true;
      }

      else if ((!(that != null)) || getClass() != that.getClass())
      {
         return false;
      }

      // Equality requires exactly the same class, so another Duration implementation with the same
      // value is not equal here, even though compareTo returns 0 for it.
      DurationImpl duration = (DurationImpl)that;

      if (!(m_nValue == duration.m_nValue))
      {
         return false;
      }

      return true;
   }

   public int hashCode()
   {
      // Folds the high 32 bits into the low 32 with XOR before truncating, the same scheme
      // Long.hashCode uses.
      return (int)(m_nValue ^ (m_nValue >>> 32));
   }

   public String toString()
   {
      return "{Duration " + m_nValue + "}";
   }

   private final long m_nValue;
}
