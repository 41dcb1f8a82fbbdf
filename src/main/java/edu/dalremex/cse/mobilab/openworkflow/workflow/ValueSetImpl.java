package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Immutable, non-empty set of distinct values, all of one Type. Insertion order is kept, but both
 * string forms are sorted.
 */
public class ValueSetImpl implements ValueSet, Serializable
{
   /** See constructor for description of parameters and exceptions. */
   public ValueSetImpl(Type type, Object... values)
   {
      // The array is checked here because Arrays.asList would fail on null before the main
      // constructor could report it.
      this(type, Arrays.asList(Require.neqNull(values, "values")), true);
   }

   /** See constructor for description of parameters and exceptions. */
   public ValueSetImpl(Type type, Collection<Object> values)
   {
      this(type, values, true);
   }

   /**
    * Constructor
    *
    * @param type       the type of values contained in this set.
    * @param values     the values in this set; they are copied into a new set.
    * @param bInternal  distinguishes this constructor from the public ones; must be true.
    */
   private ValueSetImpl(Type type, Collection<Object> values, boolean bInternal)
   {
      // The flag only gives this constructor a signature distinct from the public Collection one;
      // callers must pass true.
      Assert.eqTrue(bInternal, "bInternal");
      Require.neqNull(type, "type", 1);
      Require.neqNull(values, "values", 1);
      // Empty input is rejected, so every instance holds at least one value. This is why intersect
      // returns null rather than an empty set.
      Require.gtZero(values.size(), "values.size()", 1);
      final Set<Object> valueSet = CollectionUtil.newSizedLinkedHashSet(values.size());
      for (Object value : values)
      {
         // Every value must be an instance of the type; with TypeImpl a null value always fails
         // here.
         Require.requirement(type.isInstance(value), "type.isInstance(value)", type, "type", value, "value", 1);
         // Duplicates are an error rather than being merged: values (1, 1) fail on the second 1.
         final boolean bWasInSet = !valueSet.add(value);
         Require.requirement(!bWasInSet, "!bWasInSet", value, "value", 1);
      }
      m_type = type;
      // The view is unmodifiable, so values() can hand it out directly.
      m_values = Collections.unmodifiableSet(valueSet);
   }

   /** @return the type of the values represented. */
   public Type getType()
   {
      return m_type;
   }

   /** Returns a string representation of this object. */
   public String toString()
   {
      // Sorted formatting makes equal sets print the same regardless of insertion order.
      return "{ValueSet type:" + m_type + " " + CollectionUtil.formatCollectionStringSorted(m_values) + "}";
   }

   /**
    * @return a string representation of this object for use in the middle of other strings; for
    *         example, as a component in a larger output line. This string is never empty.
    */
   public String toCompactString()
   {
      return CollectionUtil.formatCollectionStringSorted(m_values);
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

      final ValueSetImpl valueSet = (ValueSetImpl)that;
      if (!m_type.equals(valueSet.m_type))
         return false;
      // Set equality ignores order.
      if (!m_values.equals(valueSet.m_values))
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
      result = m_type.hashCode();
      result = 31 * result + m_values.hashCode();
      return result;
   }

   /**
    * Intersect this value set with the passed-in valueSet.
    *
    * @param valueSet the value set to intersect with
    * @return       the intersection of this value set with the passed-in value set, or null if
    *               the intersection is empty.
    */
   public ValueSet intersect(ValueSet valueSet)
   {
      Require.neqNull(valueSet, "valueSet");
      // Both sets must have an equal type and be ValueSetImpl instances.
      Require.equals(m_type, "m_type", valueSet.getType(), "valueSet.getType()");
      Require.instanceOf(valueSet, "valueSet", ValueSetImpl.class);
      final Set<Object> values = ((ValueSetImpl)valueSet).m_values;
      final List<Object> intersectionValues = new ArrayList<Object>(Math.min(m_values.size(), values.size()));
      // Iterating the argument keeps its order: {1,2,3} intersected with {3,1} yields {3,1}.
      for (Object value : values)
      {
         if (m_values.contains(value))
            intersectionValues.add(value);
      }
      // Null stands for the empty result, since the constructor rejects empty input.
      if (intersectionValues.isEmpty())
         return null;
      return new ValueSetImpl(m_type, intersectionValues);
   }

   public boolean isDominatorOf(ValueSet valueSet)
   {
      Require.neqNull(valueSet, "valueSet");
      Require.equals(m_type, "m_type", valueSet.getType(), "valueSet.getType()");
      Require.instanceOf(valueSet, "valueSet", ValueSetImpl.class);
      // True when the argument is a subset, so equal sets dominate each other.
      return m_values.containsAll(((ValueSetImpl)valueSet).m_values);
   }

   public Set<Object> values()
   {
      return m_values;
   }

   private final Type m_type;
   private final Set<Object> m_values;
}
