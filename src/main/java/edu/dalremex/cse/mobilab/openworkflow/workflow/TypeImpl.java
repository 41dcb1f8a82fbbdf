package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

/**
 * Type backed by a Java class. Membership uses Class.isInstance, so subclass instances match and
 * null never does.
 */
public class TypeImpl implements Type, Serializable
{
   public TypeImpl(Class<?> javaClass)
   {
      Require.neqNull(javaClass, "javaClass");
      m_javaClass = javaClass;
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

      final TypeImpl type = (TypeImpl)that;
      if (!m_javaClass.equals(type.m_javaClass))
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
      // Hashes the class name, which agrees with equals because equal classes have equal names.
      // Distinct classes that share a name only collide.
      return m_javaClass.getName().hashCode();
   }

   /** Returns a string representation of this object. */
   public String toString()
   {
      // The simple name drops the package, so different classes can print alike.
      return "{Type " + m_javaClass.getSimpleName() + "}";
   }

   /**
    * Tests for an instance of this type.
    *
    * @param arg the value we're testing for instance-ness.
    * @return true if the passed-in value is an instance of this type.
    */
   public boolean isInstance(Object arg)
   {
      return m_javaClass.isInstance(arg);
   }

   public Class<?> getJavaClass()
   {
      return m_javaClass;
   }

   private final Class<?> m_javaClass;
}
