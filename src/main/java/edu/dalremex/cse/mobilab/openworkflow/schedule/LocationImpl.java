/*
 * Location identified only by its name: two instances with the same name are equal and hash alike,
 * and the name is also the display text.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * Represents the location of a commitment in a schedule, identified
 * by a non-empty name.
 */
public class LocationImpl
      implements Location, Serializable
{
   public LocationImpl(String sName)
   {
      // An empty name is rejected when the object is built, so every display name has at least one
      // character.
      Require.nonempty(sName, "sName");
      m_sName = sName;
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

      LocationImpl location = (LocationImpl)that;

      // Names are compared case-sensitively, so "Denver" and "denver" are different locations.
      if (!m_sName.equals(location.m_sName))
      {
         return false;
      }

      return true;
   }

   public int hashCode()
   {
      return m_sName.hashCode();
   }

   public String toString()
   {
      return "{Location \"" + m_sName + "\"}";
   }

   public String getDisplayName()
   {
      return m_sName;
   }

   private String m_sName;
}
