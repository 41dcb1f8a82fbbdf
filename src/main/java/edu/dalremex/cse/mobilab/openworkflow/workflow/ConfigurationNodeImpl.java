/*
 * Holds a non-empty predicate label and uses it alone for equality and hashing, so two nodes with
 * the same label are interchangeable in sets. Every instance reports the DISJUNCT junction.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * ConfigurationNodeImpl
 */
public class ConfigurationNodeImpl implements ConfigurationNode
{
    private static final long serialVersionUID = 1L;

    private final String m_sPredicateLabel;

    public ConfigurationNodeImpl(String sPredicateLabel)
    {
        Require.nonempty(sPredicateLabel, "sPredicateLabel");
        m_sPredicateLabel = sPredicateLabel;
    }

    //----- Object methods

    @Override
    public boolean equals(Object that)
    {
        if (this == that)
        {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals an instance of
        // this class.
        if (that == null || getClass() != that.getClass())
        {
            return false;
        }

        ConfigurationNodeImpl labelNode = (ConfigurationNodeImpl)that;

        if (!m_sPredicateLabel.equals(labelNode.m_sPredicateLabel))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, because equal labels give equal hashes.
        return m_sPredicateLabel.hashCode();
    }

    @Override
    public String toString()
    {
        return "{ConfigurationNode predicateLabel:\"" + m_sPredicateLabel + "\"}";
    }

    //----- Node methods

    public Junction getJunction()
    {
        // The same value for every configuration node, whatever its label.
        return Junction.DISJUNCT;
    }

    //----- ConfigurationNode methods

    public String getPredicateLabel()
    {
        return m_sPredicateLabel;
    }
}
