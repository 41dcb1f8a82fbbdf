/*
 * Answers initial-configuration queries by membership in a set copied at construction.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SetAlphaFunction is a simple set based alpha function.
 * Uses a user-specified set of initial configuration nodes.
 */
public class SetAlphaFunction implements AlphaFunction
{
    /**
     * A private copy, so later changes to the caller's set have no effect.
     */
    private Set<ConfigurationNode> m_initialConfigurationNodes;

    public SetAlphaFunction(Set<ConfigurationNode> initialConfigurationNodes)
    {
        // An empty set is accepted, and then no node is initial.
        Require.neqNull(initialConfigurationNodes, "initialConfigurationNodes");
        m_initialConfigurationNodes = new LinkedHashSet<ConfigurationNode>(initialConfigurationNodes);
    }

    public boolean isInitialConfiguration(ConfigurationNode configurationNode)
    {
        Require.neqNull(configurationNode, "configurationNode");
        // Membership uses the node's equals. For ConfigurationNodeImpl, a new node labelled
        // "ready" matches a stored node with that label.
        return m_initialConfigurationNodes.contains(configurationNode);
    }

    @Override
    public String toString()
    {
        return "{SetAlphaFunction " + CollectionUtil.formatSetStringSorted(m_initialConfigurationNodes) + "}";
    }
}
