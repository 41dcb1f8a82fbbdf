package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

/**
 * Call search() first; getAnswer() is only meaningful after an ANSWER result.
 */
public interface Search {
    /**
     * Compute a solution to the search problem.
     */
    public Search.Result search();
    
    /**
     * Get the answer. If the answer has yet to be found, an Error is thrown.
     */
    public Answer getAnswer();
    
    public static enum Result {
        ANSWER, // An answer was found.
        NO_ANSWER, // There are no answers because at least one condition node in the supergraph is unreachable.
        INCOMPLETE // No answer was found, but there may be one. Try again later. (Perhaps after adding new tasks.)
    }
    
    /**
     * This lets a caller create a fresh search for each supergraph without naming the class.
     */
    public static interface Factory {
        public Search createSearch(final Supergraph supergraph);
    }
}
