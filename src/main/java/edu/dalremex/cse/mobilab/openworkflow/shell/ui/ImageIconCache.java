package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Image caching routines.
 */
public class ImageIconCache
{
  /**
   * Plain HashMap with no locking; the AWT-thread check confines access. Entries are never
   * removed.
   */
  private static final Map<String, ImageIcon> ms_nameToImageIconMap = new HashMap<String, ImageIcon>();

  /**
   * Get the image icon for an image name.
   *
   * @param sImageName
   *          image name
   * @return image icon for {@code sImageName}
   */
  public static ImageIcon getImageIconFromResource(String sImageName)
  {
    // This code must be used on the AWT thread to avoid synchronization issues
    Assert.isAwtThread();

    // Lookup the image icon - first look for it in our map.  If we find it, return it immediately because we know that we've
    // already loaded the icon.
    ImageIcon imageIcon = ms_nameToImageIconMap.get(sImageName);
    if (null == imageIcon) {

      // It wasn't in our cache, so we need to create it
      URL imgURL = ImageIconCache.class.getResource("resources/" + sImageName);
      Assert.neqNull(imgURL, "imgURL");
      imageIcon = new ImageIcon(imgURL);
      ms_nameToImageIconMap.put(sImageName, imageIcon);
    }
    return imageIcon;
  }

  /**
   * Get the image for an image name from a resource file.
   *
   * @param sImageName
   *          image name
   * @return image for {@code sImageName}
   */
  public static Image getImageFromResource(String sImageName)
  {
    return getImageIconFromResource(sImageName).getImage();
  }
}
