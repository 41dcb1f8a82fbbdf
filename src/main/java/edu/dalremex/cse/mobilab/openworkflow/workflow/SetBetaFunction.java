package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SetBetaFunction is a simple set based beta function.
 * With every invokation concerning an identification of final nodes, the specified set of nodes are
 * identified as matched final nodes if and only if each specified configuration is contained in the
 * provided collection of nodes to identify.
 */
public class SetBetaFunction implements BetaFunction
{
    private Set<ConfigurationNode> m_finalConfigurationNodes;

    public SetBetaFunction(Set<ConfigurationNode> finalConfigurationNodes)
    {
        Require.neqNull(finalConfigurationNodes, "finalConfigurationNodes");
        // An empty set is rejected, because containsAll on an empty set would match any input.
        Require.gtZero(finalConfigurationNodes.size(), "finalConfigurationNodes.size()");
        // The read-only copy is returned directly to callers, so they cannot change it.
        m_finalConfigurationNodes = Collections.unmodifiableSet(new LinkedHashSet<ConfigurationNode>(
            finalConfigurationNodes));
    }

    public Set<ConfigurationNode> identifyFinalConfigurations(Set<ConfigurationNode> configurationNodes)
    {
        Require.neqNull(configurationNodes, "configurationNodes");
        // Every final node must be present, and extra nodes are ignored. Example: finals {a,b}
        // with input {a,b,c} gives {a,b}; with input {a} it gives null.
        if (configurationNodes.containsAll(m_finalConfigurationNodes))
        {
            return m_finalConfigurationNodes;
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "{SetBetaFunction " + CollectionUtil.formatSetStringSorted(m_finalConfigurationNodes) + "}";
    }
}
