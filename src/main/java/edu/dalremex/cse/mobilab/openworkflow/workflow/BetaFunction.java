package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Set;

/**
 * BetaFunction
 */
public interface BetaFunction
{
    /**
     * Identifies the set of configuration nodes that are matched finals.
     *
     * @param configurationNodes set of configuration nodes that may match finals
     * @return matched final set of configuration nodes
     */
    Set<ConfigurationNode> identifyFinalConfigurations(Set<ConfigurationNode> configurationNodes);
}
