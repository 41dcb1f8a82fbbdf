package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialCondition;

/**
 * Listeners use an implementer to obtain Fragments
 * associated with PartialConditions.
 */
public interface FragmentQueryable {
    /**
     * Listeners register with FragmentQueryables via the FragmentQueryables's
     * subscribeFragmentsWithPartialCondition() method with a specified PartialCondition
     * to subscribe to Fragments matching the PartialCondition.
     */
    interface Listener {
        /**
         * Receives fragments matching the PartialCondition that the listener subscribed with.
         */
        void handleFragment(Fragment fragment);
    }

    void subscribeFragmentsWithPartialCondition(PartialCondition partialCondition, Listener listener);
    /**
     * Takes the same condition and listener pair that was used to subscribe.
     */
    void unsubscribeFragmentsWithPartialCondition(PartialCondition partialCondition, Listener listener);
}
