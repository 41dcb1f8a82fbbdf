package edu.dalremex.cse.mobilab.openworkflow.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.comm.session2.ProtocolException;

/**
 * The blame that the session protocol relies on: a failure blamed on the code that handed a
 * peer's input on becomes a ProtocolException (the sender's fault); one raised deeper, by the
 * local code's own calls, stays a RequirementFailure.
 */
public class RequirementFailureTest
{
    private static void requiresValue(Object value)
    {
        Require.neqNull(value, "value");
    }

    private static void delegates(Object value)
    {
        try {
            requiresValue(value);
        } catch (RequirementFailure requirementFailure) {
            throw requirementFailure.adjustForDelegatingMethod();
        }
    }

    private static void callsWithItsOwnValue()
    {
        requiresValue(null);
    }

    // Each handler calls the local code directly, as SessionProtocolHandlerImpl does.
    private static ProtocolException handle(Object peerValue)
    {
        try {
            requiresValue(peerValue);
        } catch (RequirementFailure e) {
            return e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
        }
        return null;
    }

    private static ProtocolException handleThroughDelegate(Object peerValue)
    {
        try {
            delegates(peerValue);
        } catch (RequirementFailure e) {
            return e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
        }
        return null;
    }

    private static ProtocolException handleWithLocalFault()
    {
        try {
            callsWithItsOwnValue();
        } catch (RequirementFailure e) {
            return e.rethrowMaybeTranslateToProtocolException("Sender failed to meet requirements.");
        }
        return null;
    }

    @Test
    public void failuresOfThePeersInputAreTheSendersFault()
    {
        ProtocolException direct = handle(null);
        assertEquals("Sender failed to meet requirements.", direct.getMessage());
        assertSame(RequirementFailure.class, direct.getCause().getClass());

        // The delegating method moves the blame to its caller, the handler.
        assertEquals("Sender failed to meet requirements.", handleThroughDelegate(null).getMessage());

        try {
            handleWithLocalFault();
            fail("A local fault was blamed on the sender.");
        } catch (RequirementFailure e) {
            assertEquals("callsWithItsOwnValue", e.getStackTrace()[0].getMethodName());
        }
    }
}
