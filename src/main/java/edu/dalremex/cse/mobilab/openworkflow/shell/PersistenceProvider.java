package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import org.jdom2.Element;

/**
 * Representation of a persistence provider that stores XML elements by name.
 */
public interface PersistenceProvider {
    /**
     * Throws NameNotFoundException when nothing is stored under sName.
     */
    Element loadXmlByName(
            String sName) throws NameNotFoundException;

    void saveXmlByName(
            String sName,
            Element rootElement);

    /**
     * Exception thrown by persistence providers when their backend cannot find data by name.
     */
    class NameNotFoundException extends Exception {
        private final String m_sName;

        public NameNotFoundException(String sName) {
            super("Name \"" + sName + "\" not found.");
            // Java requires super to run first, so the message is built before the name is
            // checked.
            Require.nonempty(sName, "sName");
            m_sName = sName;
        }

        public String getName() {
            return m_sName;
        }
    }
}
