/*
 * Serializes an EqualsRelation of two task-local variables and checks that it deserializes back as
 * an equal relation. It then removes one variable's element and expects deserialization to fail
 * with a RequirementFailure as the cause.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.jdom2.Element;
import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.workflow.EqualsRelation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskLocalVariableId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskLocalVariableId.Position;

public class SimpleXmlSerializerTest
{
    /** EqualsRelation's requirement failure on a single variable becomes a deserialization error. */
    @Test
    public void equalsRelationOfOneVariableIsRejected() throws Exception
    {
        SimpleXmlSerializer serializer = new SimpleXmlSerializer();
        // A precondition and a postcondition variable, both at index 0 and both named
        // "Department".
        EqualsRelation<TaskLocalVariableId> relation = new EqualsRelation<TaskLocalVariableId>(
            new TaskLocalVariableId(Position.PRECONDITION, 0, "Department"),
            new TaskLocalVariableId(Position.POSTCONDITION, 0, "Department"));
        Element element = serializer.serializeEqualsRelation(relation);
        assertEquals(relation, serializer.deserializeEqualsRelation(element));

        // Index 1 is the second child element, so one variable is left.
        element.removeContent(element.getChildren().get(1));
        try {
            serializer.deserializeEqualsRelation(element);
            fail("A relation of one variable was accepted.");
        } catch (XmlDeserializationException e) {
            // Compares the exact class, so a subclass of RequirementFailure as the cause would
            // fail this check.
            assertEquals(edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure.class, e.getCause().getClass());
        }
    }
}
