package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * Junction
 */
public enum Junction
{
    //----- Junction types

    CONJUNCT,
    /**
     * ConfigurationNodeImpl always reports this value.
     */
    DISJUNCT
}
