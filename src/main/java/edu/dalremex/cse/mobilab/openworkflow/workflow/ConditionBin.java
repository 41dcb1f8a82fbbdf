/*
 * Tests whether a condition holds and reports, for each name, a type and a set of values.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Set;

public interface ConditionBin
{
    boolean holds( Condition condition );

    Set<String> getNames();

    Type getTypeForName( String sName );

    Set<Object> getValuesForName( String sName );
}
