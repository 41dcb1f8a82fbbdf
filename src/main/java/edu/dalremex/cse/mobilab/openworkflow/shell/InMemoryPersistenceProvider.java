/*
 * Stores XML element trees in a map held only in memory, keyed by name. Saving and loading both
 * clone the tree, so callers never hold the stored element itself. One lock guards every map
 * access.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class InMemoryPersistenceProvider implements PersistenceProvider {

    private final Object m_stateLock = new Object();
    private final Map<String, Element> m_nameToElementMap = new HashMap<String, Element>();

    @Override
    public Element loadXmlByName(String sName) throws NameNotFoundException {
        Require.nonempty(sName, "sName");
        synchronized (m_stateLock) {
            // A name that was never saved throws NameNotFoundException rather than returning null.
            if (!m_nameToElementMap.containsKey(sName)) {
                throw new NameNotFoundException(sName);
            }
            Element rootElement = m_nameToElementMap.get(sName);
            return makeCopy(rootElement);
        }
    }

    @Override
    public void saveXmlByName(String sName, Element rootElement) {
        Require.nonempty(sName, "sName");
        Require.neqNull(rootElement, "rootElement");

        // Cloned before taking the lock, so later edits by the caller leave the stored copy
        // unchanged. Saving under an existing name replaces the earlier tree.
        rootElement = makeCopy(rootElement);

        synchronized (m_stateLock) {
            m_nameToElementMap.put(sName, rootElement);
        }
    }

    private Element makeCopy(Element element) {
        return element.clone();
    }


}
