/*
 * Round-trips named XML stores through a file: one OnDiskPersistenceProvider saves two stores, and
 * a fresh provider loads the file and returns them under the same names.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;

public class OnDiskPersistenceProviderTest
{
    /**
     * TemporaryFolder gives each test a new directory and deletes it afterward.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /** What one provider saves to a file, another loads back under the same names. */
    @Test
    public void savedStoresLoadBackByName() throws Exception
    {
        File file = m_folder.newFile("stores");
        OnDiskPersistenceProvider provider = new OnDiskPersistenceProvider(new JavaFileSystemImpl());
        provider.saveXmlByName("fragmentstore", XmlUtil.xmlStringToElement("<Fragments><Fragment Id=\"1\"/></Fragments>"));
        provider.saveXmlByName("servicestore", XmlUtil.xmlStringToElement("<Services/>"));
        provider.save(file);

        OnDiskPersistenceProvider loaded = new OnDiskPersistenceProvider(new JavaFileSystemImpl());
        loaded.load(file);
        // The expected text includes the space before "/>" that the serialized form has.
        assertEquals("<Fragments><Fragment Id=\"1\" /></Fragments>", XmlUtil.getElementAsXmlString(loaded.loadXmlByName("fragmentstore")));
        assertEquals("Services", loaded.loadXmlByName("servicestore").getName());
    }
}
