/*
 * Pair of two values kept in final fields and compared by value, with either value allowed to be
 * null. Two pairs are equal when both components are equal, and hashCode uses the same components,
 * so equal pairs hash alike.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import java.io.Serializable;

public class Tuple2<A, B> implements Serializable
{
    private final A m_a;
    private final B m_b;

    public Tuple2( A a, B b )
    {
        m_a = a;
        m_b = b;
    }

    public A getA()
    {
        return m_a;
    }

    public B getB()
    {
        return m_b;
    }

    /**
     * Matches any Tuple2 whatever its type arguments, since only the runtime class is checked.
     */
    @Override
    public boolean equals( Object that )
    {
        if ( this == that )
        {
            return true;
        }
        else if ( !( that instanceof Tuple2 ) )
        {
            return false;
        }
        else
        {
            Tuple2<?, ?> tuple2 = (Tuple2<?, ?>)that;

            if ( m_a != null ? !m_a.equals( tuple2.m_a ) : tuple2.m_a != null )
            {
                return false;
            }
            if ( m_b != null ? !m_b.equals( tuple2.m_b ) : tuple2.m_b != null )
            {
                return false;
            }

            return true;
        }
    }

    @Override
    public int hashCode()
    {
        int result;
        result = ( m_a != null ? m_a.hashCode() : 0 );
        // A null component counts as 0; for example, components hashing to 2 and 5 give 29 * 2 + 5
        // = 63.
        result = 29 * result + ( m_b != null ? m_b.hashCode() : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        return "<" + m_a + "," + m_b + ">";
    }
}
