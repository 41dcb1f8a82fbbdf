/*
 * Gives each distinct pair of configuration node and listener its own FragmentQueryableAgent,
 * loaded into the local Lime server and subscribed to that node with the shared executor. A map
 * keyed by the pair and guarded by one lock makes subscribing idempotent per pair. The same map
 * lets unsubscribing find and stop the right agent. A LimeException during loading is logged
 * instead of thrown.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.workflow.ConfigurationNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import lime.LimeException;
import lime.LimeServer;

import org.apache.log4j.Logger;

public class FragmentQueryableImpl implements FragmentQueryable {

    private final Executor m_executor;

    /** the log */
    private Logger m_logger;

    /**
     * This is the map key. Two instances built from the same node and listener are equal, so a
     * fresh instance finds an existing entry.
     */
    public class ConfigurationNodeListener
    {
        private ConfigurationNode m_configurationNode;
        private Listener m_listener;

        public ConfigurationNodeListener(ConfigurationNode configurationNode, Listener listener)
        {
            m_configurationNode = configurationNode;
            m_listener = listener;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ConfigurationNodeListener other = (ConfigurationNodeListener) obj;
            // The fields match when they are the same reference (including both null) or when
            // equals says so. The listener is checked the same way below.
            if (this.m_configurationNode != other.m_configurationNode && (this.m_configurationNode == null || !this.m_configurationNode.equals(other.m_configurationNode))) {
                return false;
            }
            if (this.m_listener != other.m_listener && (this.m_listener == null || !this.m_listener.equals(other.m_listener))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Example: with both fields null the hash is 11 * (11 * 7 + 0) + 0 = 847.
            hash = 11 * hash + (this.m_configurationNode != null ? this.m_configurationNode.hashCode() : 0);
            hash = 11 * hash + (this.m_listener != null ? this.m_listener.hashCode() : 0);
            return hash;
        }

    }

    /**
     * Guards m_agentMap for both subscribing and unsubscribing.
     */
    private final Object m_lock = new Object();

    private Map<ConfigurationNodeListener, FragmentQueryableAgent> m_agentMap = new HashMap<ConfigurationNodeListener, FragmentQueryableAgent>();

    public FragmentQueryableImpl(Logger logger, Executor executor)
    {
        m_logger = logger;
        m_executor = executor;
    }

    @Override
    public void subscribeFragmentsWithConfiguration(ConfigurationNode cnode, Listener listener) {

        ConfigurationNodeListener cnl = new ConfigurationNodeListener(cnode, listener);

        try {

            synchronized(m_lock) {

                // A repeated subscribe for an equal pair is ignored, so no second agent is loaded
                // for it.
                if (!m_agentMap.containsKey(cnl))
                {
                    // Loading and subscribing happen under the lock, so a concurrent call for the
                    // same pair waits and then sees the entry.
                    FragmentQueryableAgent agent = (FragmentQueryableAgent) (Object) LimeServer.getServer().loadAgent(
                            "edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryableAgent", new Serializable[0]);

                    // subscribe with the specified cnode and the supplied listener.
                    agent.subscribe(listener, cnode, m_executor);

                    // The entry is stored only after subscribe returns. If loadAgent throws,
                    // nothing is stored and a later call tries again.
                    m_agentMap.put(cnl, agent);
                }
            }
        }
        catch (LimeException le) {
            m_logger.error("Trouble loading FragmentQueryableAgent agent");
            m_logger.error(le.getMessage());
        }
    }

    @Override
    public void unsubscribeFragmentsWithConfiguration(ConfigurationNode cnode, Listener listener) {

        ConfigurationNodeListener cnl = new ConfigurationNodeListener(cnode, listener);

        synchronized(m_lock)
        {
            // Remove this agent from the local synchronized map.
            if (m_agentMap.containsKey(cnl))
            {
                // Pairs that are not in the map are ignored. The entry is removed before
                // unsubscribe is called, so this path calls unsubscribe at most once per agent.
                FragmentQueryableAgent agent = m_agentMap.remove(cnl);

                // Stop the agent
                agent.unsubscribe();

            }
        }
    }
}
