package edu.dalremex.cse.mobilab.openworkflow.workflow;

public interface Condition extends Iterable<Attribute>
{
    int size();

    boolean contains( String sName );

    /**
     * Callers such as Attributes.getMeaning check the result for null before using it.
     */
    Attribute get( String sName );

    Condition intersect( Condition condition );

    Condition replaceAttribute( Attribute attribute );

    // a Condition is a dominator of another Condition if this Condition is broader than
    //   the other Condition.
    boolean isDominatorOf( Condition condition );

    int getIntersectableHashCode();

    String toCompactString();
}
