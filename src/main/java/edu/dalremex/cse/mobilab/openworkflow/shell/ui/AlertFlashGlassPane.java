package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import sun.awt.image.IntegerComponentRaster;

/**
 * Responsible for flashing the glass pane from the edges in (based on the current implementation, it flashes all areas except for a cut
 * out rectangle).
 */
public class AlertFlashGlassPane extends JComponent implements AlertFlasher
{
  private static final int FRAME_INTERVAL_MILLISECONDS = 50;
  private static final int TOTAL_STEPS = 10;
  private static final int ARGB_BASE_COLOR = Color.RED.getRGB() & 0xFFFFFF; // Take the RGB part from red
  private final Timer m_timer = new Timer(FRAME_INTERVAL_MILLISECONDS, new ActionListener() {
    public void actionPerformed(ActionEvent e)
    {
      handleTimerEvent();
    }
  });
  /**
   * Indexed by fade level: entry i has alpha 255 - i, so a higher index is more transparent.
   */
  private int m_argbColors[] = new int[256];
  private int m_nInitialAlpha; // the alpha at the edges, the furthest away from the cut out rectangle
  private Rectangle m_rectangle; // cutout rectangle - relative to this component
  private Paint m_paint;
  private Raster m_cachedRaster;
  private static final ColorModel COLOR_MODEL = ColorModel.getRGBdefault();
  private int m_nAlphaStep; // the number of alpha levels reduced
  private double m_dAlphaSlope; // the change in alpha per pixel

  /**
   * Constructor
   */
  public AlertFlashGlassPane()
  {
    // Initialize array of base colors with different alpha values
    for (int nIndex = 0; nIndex < 256; nIndex++) {
      // Shift binds tighter than OR, so the alpha lands in the top byte; e.g. index 64 gives alpha
      // 191.
      m_argbColors[nIndex] = ARGB_BASE_COLOR | (255 - nIndex) << 24;
    }

    m_paint = new Paint() {
      public int getTransparency()
      {
        return TRANSLUCENT;
      }

      public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds,
                                        AffineTransform userToDeviceAffineTransform, RenderingHints hints)
      {
        // Each fill gets a new context that reads the current rectangle, so it must be non-null;
        // paintComponent only fills when it is.
        return new MyGradientPaintContext(userToDeviceAffineTransform);
      }
    };
  }

  public void showAlert(Component component, Rectangle rectangle)
  {
    // Verify parameters
    Require.neqNull(rectangle, "rectangle");

    // Convert the rectangle to glass pane coordinates
    m_rectangle = SwingUtilities.convertRectangle(component, rectangle, this);

    // Compute the steepest alpha slope, which is used when the rectangle is in a corner.  We want this to be the max of the
    // two directions vertical and horizontal (there is no particular sense of which one is steeper than the other).
    Rectangle bounds = getBounds();
    // Largest gap between the rectangle and any edge of this component.
    int nDistance = Math.max(Math.max(m_rectangle.x - bounds.x, bounds.x + bounds.width - (m_rectangle.x + m_rectangle.width)),
                             Math.max(m_rectangle.y - bounds.y, bounds.y + bounds.height - (m_rectangle.y + m_rectangle.height)));
    // Spreads 256 alpha levels over that gap; e.g. a gap of 200 gives 1.28 levels per pixel.
    m_dAlphaSlope = 256.0 / nDistance;

    // Reset the initial alpha and start the timer
    m_nInitialAlpha = 320;
    // 320 / 10 = 32 per tick, so alpha reaches 0 on the tenth 50 ms tick. Starting above 255 holds
    // the area nearest the rectangle at the 191 cap for the first frames.
    m_nAlphaStep = m_nInitialAlpha / TOTAL_STEPS;
    repaint();
    m_timer.start();
  }

  /**
   * Called when the timer is triggered.
   */
  private void handleTimerEvent()
  {
    // Reduce the alpha for the initial edges
    m_nInitialAlpha -= m_nAlphaStep;
    // A step that overshoots still lands on exactly 0, which stops the timer.
    if (m_nInitialAlpha < 0) {
      m_nInitialAlpha = 0;
    }

    // Once we're in the nadir of transparency, reset the rectangle to null.  This prevents the rendering from having to compute
    // a gradient and helps ensure that at the end of the animation the screen will look as it did before.
    if (0 == m_nInitialAlpha) {
      // The Swing timer fires on the AWT thread, so this cannot race with paintComponent reading
      // the rectangle.
      m_rectangle = null;
      m_timer.stop();
    }

    // Repaint on every step so that we get the full animation cycle
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    // If the rectangle is null, then we won't paint anything
    if (null == m_rectangle) {
      return;
    }

    // Paint our gradient paint
    Graphics2D g2 = (Graphics2D) g;
    Rectangle bounds = getBounds();
    g2.setPaint(m_paint);
    g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  /**
   * Hands out the single cached raster if it is big enough, otherwise allocates one of exactly the
   * needed size. The result may be larger than requested.
   */
  private Raster getCachedRaster(int nNeededWidth, int nNeededHeight)
  {
    // Try to minimize the garbage that is created during painting below - for the paints, that means reusing the Raster instances
    Raster raster = m_cachedRaster;
    if (null != raster && raster.getWidth() >= nNeededWidth && raster.getHeight() >= nNeededHeight) {
      // Taking it out of the cache gives one context sole use until it is put back.
      m_cachedRaster = null;
    } else {
      raster = COLOR_MODEL.createCompatibleWritableRaster(nNeededWidth, nNeededHeight);
    }
    return raster;
  }

  /**
   * Keeps at most one raster: the one that covers the other or, failing that, the larger by area.
   */
  private void putCachedRaster(Raster raster)
  {
    // Try to minimize the garbage that is created - if only a single PaintContext is used, then the cache with whatever we're
    // putting back end up reusing those rasters 100% of the time
    if (null != m_cachedRaster) {
      int nCachedWidth = m_cachedRaster.getWidth();
      int nCachedHeight = m_cachedRaster.getHeight();
      int nIncomingWidth = raster.getWidth();
      int nIncomingHeight = raster.getHeight();

      // If the cached raster covers the incoming one in both dimensions, then we're done
      if (nCachedWidth >= nIncomingWidth && nCachedHeight >= nIncomingHeight) {
        return;
      }

      // If the cached raster is bigger than the incoming one, then we're done
      if (nCachedWidth * nCachedHeight >= nIncomingWidth * nIncomingHeight) {
        return;
      }
    }

    // We put this incoming raster into the cache if the cache entry was empty or if the cache area is smaller than the incoming
    // raster; it essentially replaces the cache entry with a bigger raster, so over time we end up with only the biggest when
    // looking at the area.
    m_cachedRaster = raster;
  }

  /**
   * A Paint is responsible for providing a PaintContext.  That PaintContext tells the system how to render a colored item, which in our
   * case is the semi-transparent area around the component.
   */
  private class MyGradientPaintContext implements PaintContext
  {
    /**
     * Owned by this context across getRaster calls; handed back to the shared cache on dispose.
     */
    private Raster m_savedRaster;
    private int m_nInnerLeft;
    private int m_nInnerRight;
    private int m_nInnerTop;
    private int m_nInnerBottom;
    private double m_dLeftScale;
    private double m_dRightScale;
    private double m_dTopScale;
    private double m_dBottomScale;

    /**
     * Only the two corners of each box are transformed and truncated to int, so the result is an
     * axis-aligned box.
     */
    public MyGradientPaintContext(AffineTransform userToDeviceAffineTransform)
    {
      // Compute the device coordinates for the cutout space
      m_nInnerLeft = AlertFlashGlassPane.this.m_rectangle.x;
      m_nInnerRight = AlertFlashGlassPane.this.m_rectangle.x + AlertFlashGlassPane.this.m_rectangle.width;
      m_nInnerTop = AlertFlashGlassPane.this.m_rectangle.y;
      m_nInnerBottom = AlertFlashGlassPane.this.m_rectangle.y + AlertFlashGlassPane.this.m_rectangle.height;
      double[] coords = new double[] {m_nInnerLeft, m_nInnerTop, m_nInnerRight, m_nInnerBottom};
      userToDeviceAffineTransform.transform(coords, 0, coords, 0, 2);
      m_nInnerLeft = (int) coords[0];
      m_nInnerTop = (int) coords[1];
      m_nInnerRight = (int) coords[2];
      m_nInnerBottom = (int) coords[3];

      // Compute the device coordinates for this component
      Rectangle bounds = AlertFlashGlassPane.this.getBounds();
      int nOuterLeft = bounds.x;
      int nOuterRight = bounds.x + bounds.width;
      int nOuterTop = bounds.y;
      int nOuterBottom = bounds.y + bounds.height;
      coords = new double[] {nOuterLeft, nOuterTop, nOuterRight, nOuterBottom};
      userToDeviceAffineTransform.transform(coords, 0, coords, 0, 2);
      nOuterLeft = (int) coords[0];
      nOuterTop = (int) coords[1];
      nOuterRight = (int) coords[2];
      nOuterBottom = (int) coords[3];

      // Compute the four scales
      int nLeftSize = m_nInnerLeft - nOuterLeft;
      int nRightSize = nOuterRight - m_nInnerRight;
      int nTopSize = m_nInnerTop - nOuterTop;
      int nBottomSize = nOuterBottom - m_nInnerBottom;
      double dMaxSize = Math.max(nLeftSize, Math.max(nTopSize, Math.max(nRightSize, nBottomSize)));
      // Each scale makes its side reach dMaxSize at its outer edge; e.g. gaps of 50 left and 200
      // right give scales 4 and 1. The max with 1 avoids dividing by zero when the rectangle
      // touches an edge.
      m_dLeftScale = dMaxSize / Math.max(1, nLeftSize);
      m_dRightScale = dMaxSize / Math.max(1, nRightSize);
      m_dTopScale = dMaxSize / Math.max(1, nTopSize);
      m_dBottomScale = dMaxSize / Math.max(1, nBottomSize);
    }

    public void dispose()
    {
      if (null != m_savedRaster) {
        putCachedRaster(m_savedRaster);
        m_savedRaster = null;
      }
    }

    public ColorModel getColorModel()
    {
      return COLOR_MODEL;
    }

    public Raster getRaster(int nOriginX, int nOriginY, int nWidth, int nHeight)
    {
      Raster raster = m_savedRaster;
      // A saved raster that is too small is replaced by one from the shared cache.
      if (null == raster || raster.getWidth() < nWidth || raster.getHeight() < nHeight) {
        raster = getCachedRaster(nWidth, nHeight);
        m_savedRaster = raster;
      }

      // Write the ARGB values directly into the raster's backing array
      IntegerComponentRaster integerComponentRaster = (IntegerComponentRaster) raster;
      // The cast relies on the default RGB model yielding a JDK-internal int-packed raster, whose
      // array is written directly.
      int nOffset = integerComponentRaster.getDataOffset(0);
      // A reused raster can be wider than the request; e.g. stride 300 and width 200 skip 100
      // entries per row.
      int nStrideRemainder = integerComponentRaster.getScanlineStride() - nWidth;
      int[] pixels = integerComponentRaster.getDataStorage();
      for (int nYOffset = 0; nYOffset < nHeight; nYOffset++) {
        for (int nXOffset = 0; nXOffset < nWidth; nXOffset++) {

          // Compute the four direction distances.  We find these by first computing the origin coordinates, and then determining
          // how far away from the four boundaries these are.  We make the following assumption about the caller, over which
          // we have no control: they only call for rendering on the bounds of the component.  If it did not, the alpha of those
          // other positions would not be invalid, but just wrong, and in all likelihood not visible.
          int nX = nOriginX + nXOffset;
          int nY = nOriginY + nYOffset;
          // A side counts only when the pixel lies beyond it, so pixels inside the rectangle get 0
          // on all four.
          int nRightDistance = nX < m_nInnerRight ? 0 : (int)((nX - m_nInnerRight) * m_dRightScale);
          int nLeftDistance = m_nInnerLeft < nX ? 0 : (int)((m_nInnerLeft - nX) * m_dLeftScale);
          int nTopDistance = m_nInnerTop < nY ? 0 : (int)((m_nInnerTop - nY) * m_dTopScale);
          int nBottomDistance = nY < m_nInnerBottom ? 0 : (int)((nY - m_nInnerBottom) * m_dBottomScale);
          int nDistance = Math.max(nLeftDistance, Math.max(nRightDistance, Math.max(nTopDistance, nBottomDistance)));
          nDistance = (int)(nDistance * m_dAlphaSlope);
          // This gives alpha = m_nInitialAlpha - scaled distance; e.g. 320 and a scaled distance
          // of 150 give index 85, alpha 170.
          nDistance += 255 - m_nInitialAlpha;
          // Clamping to 64..255 caps alpha at 191, floors it at 0 and keeps the lookup inside the
          // array.
          int nColor = m_argbColors[Math.max(64, Math.min(nDistance, 255))];
          pixels[nOffset++] = nColor;
        }
        nOffset += nStrideRemainder;
      }

      return raster;
    }
  }
}
