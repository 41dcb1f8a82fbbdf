/*
 * Named, typed set of values that can be intersected and compared for dominance.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

public interface Attribute
{
    String getName();

    Type getType();

    ValueSet getValueSet();

    Attribute intersect( Attribute attribute );

    String toCompactString();

    boolean isDominatorOf( Attribute attribute );
}
