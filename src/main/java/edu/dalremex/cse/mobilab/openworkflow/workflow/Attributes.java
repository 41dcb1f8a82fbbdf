/*
 * Helpers for the Meaning attribute of conditions, plus two shared Junction attributes. getMeaning
 * reads a condition's Meaning attribute and strips list brackets from its compact text. The
 * builder methods wrap a new string-typed Meaning attribute, and optionally a Junction attribute,
 * in a new ConditionImpl.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class Attributes
{
    public static final String MEANING_NAME = "Meaning";

    /**
     * Shares its name with the Junction type in this package, so code in this class names that
     * type by its full package path.
     */
    public interface Junction
    {
        public static final String NAME = "Junction";

        /**
         * Each constant is an attribute named Junction whose value set is built from one Junction
         * value.
         */
        Attribute CONJUNCT
            = new AttributeImpl( NAME,
                  new TypeImpl( edu.dalremex.cse.mobilab.openworkflow.workflow.Junction.class ),
                  edu.dalremex.cse.mobilab.openworkflow.workflow.Junction.CONJUNCT
              );

        Attribute DISJUNCT
            = new AttributeImpl( NAME,
                  new TypeImpl( edu.dalremex.cse.mobilab.openworkflow.workflow.Junction.class ),
                  edu.dalremex.cse.mobilab.openworkflow.workflow.Junction.DISJUNCT
              );
    }

    public static String getMeaning( Condition condition )
    {
        Require.neqNull( condition, "condition" );

        Attribute attribute = condition.get( MEANING_NAME );

        // If the condition returns null for Meaning, this requirement fails instead of a null
        // being returned.
        Require.neqNull( attribute, "attribute" );

        ValueSet valueSet = attribute.getValueSet();

        String sMeaning = valueSet.toCompactString();

        // A leading '[' cuts both ends, so "[x]" becomes x; the next check then removes a
        // remaining trailing ']', so "[x]]" also becomes x, and "x]" becomes x.
        if ( sMeaning.startsWith( "[" ) )
        {
            sMeaning = sMeaning.substring( 1, sMeaning.length() - 1 );
        }

        if ( sMeaning.endsWith( "]" ) )
        {
            sMeaning = sMeaning.substring( 0, sMeaning.length() - 1 );
        }

        return sMeaning;
    }

    public static Condition getConditionWithMeaning( String sMeaning )
    {
        Require.nonempty( sMeaning, "sMeaning" );

        return new ConditionImpl( makeMeaningAttribute ( sMeaning ) );
    }

    public static Condition getContractConditionWithMeaning( String sMeaning,
                                                             edu.dalremex.cse.mobilab.openworkflow.workflow.Junction junction )
    {
        Require.nonempty( sMeaning, "sMeaning" );

        // Any junction other than DISJUNCT, including null, yields the CONJUNCT attribute.
        return new ConditionImpl( makeMeaningAttribute ( sMeaning ),
                                  junction == edu.dalremex.cse.mobilab.openworkflow.workflow.Junction.DISJUNCT ?
                                      Junction.DISJUNCT :
                                      Junction.CONJUNCT );
    }

    public static AttributeImpl makeMeaningAttribute( String sMeaning )
    {
        return new AttributeImpl( MEANING_NAME, Types.STRING, sMeaning );
    }
}
