/*
 * Loads each icon that the host windows use, on the event thread, and fails naming the first one
 * that does not load.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ImageIconCacheTest
{
    /** Every icon that the host windows ask for is bundled. */
    @Test
    public void everyIconTheWindowsUseLoads() throws Exception
    {
        // An assertion error thrown inside invokeAndWait comes out as an
        // InvocationTargetException, which still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            for (String sName : new String[] { "down_arrow.png", "left_arrow.png", "up_page_arrow.png",
                "down_page_arrow.png", "up_arrow.png", "more_options.png", "close_x.png" })
                assertTrue(sName, ImageIconCache.getImageIconFromResource(sName).getIconWidth() > 0);
        });
    }
}
