/*
 * A named value set: an attribute pairs a non-empty name with a ValueSet, and its type is always
 * the value set's type. Two attributes combine only when both name and type match; intersect then
 * narrows the value sets and isDominatorOf compares them, both by delegating to ValueSet. Equality
 * and hashing use the name and the value set.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;

import java.io.Serializable;
import java.util.Collection;

public class AttributeImpl implements Attribute, Serializable
{
    private final String   m_sName;
    private final ValueSet m_valueSet;

    public AttributeImpl( String sName, ValueSet valueSet )
    {
        Require.nonempty( sName,    "sName" );
        Require.neqNull(  valueSet, "valueSet" );

        m_sName    = sName;
        m_valueSet = valueSet;
    }

    /**
     * Builds the ValueSet from a type and values; a requirement failure raised inside ValueSetImpl
     * is passed through adjustForDelegatingMethod and the returned failure is thrown.
     */
    public AttributeImpl( String sName, Type type, Object... values )
    {
        Require.nonempty( sName, "sName" );

        m_sName = sName;

        try
        {
            m_valueSet = new ValueSetImpl( type, values );
        }
        catch ( RequirementFailure e )
        {
            throw e.adjustForDelegatingMethod();
        }
    }

    /**
     * Same as the varargs constructor, but takes the values as a Collection.
     */
    public AttributeImpl( String sName, Type type, Collection<Object> values )
    {
        Require.nonempty( sName, "sName" );

        m_sName = sName;

        try
        {
            m_valueSet = new ValueSetImpl( type, values );
        }
        catch ( RequirementFailure e )
        {
            throw e.adjustForDelegatingMethod();
        }
    }

    public String getName()
    {
        return m_sName;
    }

    public Type getType()
    {
        return m_valueSet.getType();
    }

    public ValueSet getValueSet()
    {
        return m_valueSet;
    }

    /**
     * Requires the exact same runtime class; name and value set must both be equal.
     */
    @Override
    public boolean equals( Object that )
    {
        if ( this == that )
        {
            return true;
        }
        else if ( ( null == that ) || ( this.getClass() != that.getClass() ) )
        {
            return false;
        }
        else
        {
            AttributeImpl attribute = (AttributeImpl)that;

            if ( !m_sName.equals( attribute.m_sName ) )
            {
                return false;
            }
            if ( !m_valueSet.equals( attribute.m_valueSet ) )
            {
                return false;

            }

            return true;
        }
    }

    @Override
    public int hashCode()
    {
        int result = m_sName.hashCode();
        result = 31 * result + m_valueSet.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "{Attribute name:\"" + m_sName + "\" valueSet:" + m_valueSet + "}";
    }

    public String toCompactString()
    {
        return m_sName + ":" + m_valueSet.toCompactString();
    }

    /**
     * Returns null, not an empty attribute, when names or types differ or when ValueSet.intersect
     * returns null, so callers must check for null; otherwise the result keeps this attribute's
     * name.
     */
    public Attribute intersect( Attribute attribute )
    {
        Require.neqNull( attribute, "attribute" );

        if (
            ( m_sName.equals( attribute.getName() ) ) &&
            ( getType().equals( attribute.getType() ) ) )
        {
            ValueSet intersectionValueSet = m_valueSet.intersect( attribute.getValueSet() );
            if ( null == intersectionValueSet )
            {
                return null;
            }
            else
            {
                return new AttributeImpl( m_sName, intersectionValueSet );
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Unlike intersect, a name or type mismatch gives false rather than null; matching attributes
     * defer wholly to their value sets.
     */
    public boolean isDominatorOf( Attribute attribute )
    {
        Require.neqNull( attribute, "attribute" );

        if (
            ( m_sName.equals( attribute.getName() ) ) &&
            ( getType().equals( attribute.getType() ) )
          )
        {
            return m_valueSet.isDominatorOf( attribute.getValueSet() );
        }
        else
        {
            return false;
        }
    }
}
