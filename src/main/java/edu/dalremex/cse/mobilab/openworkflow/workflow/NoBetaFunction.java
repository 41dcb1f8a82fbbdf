package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Set;

/**
 * NoBetaFunction identifies no final configuration nodes; it always returns null,
 * regardless of whatever configuration nodes are specified.
 */
public class NoBetaFunction implements BetaFunction
{
    /**
     * Returns null rather than an empty set; this is the same result SetBetaFunction gives when
     * nothing matches.
     */
    public Set<ConfigurationNode> identifyFinalConfigurations(Set<ConfigurationNode> configurationNodes)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "{NoBetaFunction}";
    }
}
