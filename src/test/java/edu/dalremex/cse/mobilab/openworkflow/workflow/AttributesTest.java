package edu.dalremex.cse.mobilab.openworkflow.workflow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttributesTest
{
    /** The meaning is read back from the value set's sorted "[a, b]" form. */
    @Test
    public void meaningIsRecoveredFromSortedValueSet()
    {
        assertEquals("Idea For Class", Attributes.getMeaning(Attributes.getConditionWithMeaning("Idea For Class")));

        Condition condition = new ConditionImpl(new AttributeImpl(Attributes.MEANING_NAME, Types.STRING, "Syllabus", "Book List"));
        assertEquals("Book List, Syllabus", Attributes.getMeaning(condition));
    }
}
