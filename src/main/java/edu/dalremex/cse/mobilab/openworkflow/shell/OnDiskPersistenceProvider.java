/*
 * Keeps named XML elements in a map guarded by a lock, cloning elements on the way in and out so
 * callers and the map never share element objects. save writes the map to a file through
 * JavaFileSystem as alternating name and XML lines, and load reads that format back into a new
 * map. Both methods record the file, so sync can rewrite it later; sync needs a save or load
 * first.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Uses the java.io package.
 */
public class OnDiskPersistenceProvider implements PersistenceProvider {
    private final JavaFileSystem m_javaFileSystem;
    private final Object m_stateLock = new Object();
    /**
     * load replaces this map with a new one instead of clearing it.
     */
    private Map<String, Element> m_nameToElementMap = new HashMap<String, Element>();
    /**
     * Stays null until the first save or load; sync requires it to be set.
     */
    private File m_currentFile = null;

    public OnDiskPersistenceProvider(JavaFileSystem javaFileSystem) {
        Require.neqNull(javaFileSystem, "javaFileSystem");
        m_javaFileSystem = javaFileSystem;
    }

    /**
     * Throws NameNotFoundException for an unknown name; otherwise returns a clone that the caller
     * may change freely.
     */
    public Element loadXmlByName(String sName) throws NameNotFoundException {
        Require.nonempty(sName, "sName");
        Element element;
        synchronized (m_stateLock) {
            if (!m_nameToElementMap.containsKey(sName)) {
                throw new NameNotFoundException(sName);
            } else {
                Element rootElement = m_nameToElementMap.get(sName);
                // Don't return a reference to data we're storing.
                element = makeCopy(rootElement);
            }
        }
        return element;
    }

    public void saveXmlByName(String sName, Element rootElement) {
        Require.nonempty(sName, "sName");
        Require.neqNull(rootElement, "rootElement");
        // Don't hold on to a reference to data they passed in.
        rootElement = makeCopy(rootElement);
        synchronized (m_stateLock) {
            m_nameToElementMap.put(sName, rootElement);
        }
    }

    public void save(File file) throws IOException {
        Require.neqNull(file, "file");
        // Writes each name on a line of its own, followed by its element on the next line, which
        // matches the line-by-line read in load. Entries come in HashMap iteration order.
        PrintWriter printWriter = new PrintWriter(m_javaFileSystem.openWriter(file));
        synchronized (m_stateLock) {
            for (Map.Entry<String, Element> entry : m_nameToElementMap.entrySet()) {
                String sOutput = XmlUtil.getElementAsXmlString(entry.getValue());
                printWriter.println(entry.getKey());
                printWriter.println(sOutput);
            }
        }
        // The lock covers only the printing loop; the writer is closed after the lock is released.
        printWriter.close();
        m_currentFile = file;
    }

    public void load(File file) throws IOException {
        Require.neqNull(file, "file");
        m_nameToElementMap = new HashMap<String, Element>();
        // Lines are read in pairs, a name and then its XML, so lines "a" and "<x/>" give the entry
        // a -> <x/>. The format holds only while each name and each XML string fits on one line.
        BufferedReader bufferedReader = new BufferedReader(m_javaFileSystem.openReader(file));
        try {
            String sLine = bufferedReader.readLine();
            while (null != sLine) {
                m_nameToElementMap.put(sLine, XmlUtil.xmlStringToElement(bufferedReader.readLine()));
                sLine = bufferedReader.readLine();
            }
        } finally {
            bufferedReader.close();
        }
        m_currentFile = file;
    }

    public void sync() throws IOException {
        Require.neqNull(m_currentFile, "m_currentFile");
        save(m_currentFile);
    }

    private Element makeCopy(Element element) {
        // JDOM2's Element.clone makes a deep copy that has no parent.
        return element.clone();
    }

    /**
     * The new provider shares this provider's map object rather than a copy, and it has no current
     * file until it is saved or loaded.
     */
    public OnDiskPersistenceProvider cloneOnlyMap() {
        OnDiskPersistenceProvider newProvider = new OnDiskPersistenceProvider(m_javaFileSystem);
        newProvider.m_nameToElementMap = m_nameToElementMap;
        return newProvider;
    }
}
