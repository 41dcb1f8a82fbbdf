package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Represents a set of panel that are rendered into a {@code JPanel} using a {@code BoxLayout} that are laid out vertically.
 * In addition to the items themselves, the content has a border and an distance between items.  It is nestable within a
 * {@code JScrollPane}.
 *
 * @param <T> type of the list elements
 */
public class ListPanel<T> extends JPanel implements Scrollable
{
  /**
   * Raw model: elements are cast to T unchecked, so it must hold only T values.
   */
  private final ListModel m_listModel;
  private final PanelCreator<T> m_panelCreator;

  /**
   * Constructor.
   *
   * @param listModel
   *          list model to use as data for the panel.  The panel monitors this list for changes.
   * @param panelCreator
   *          creator used to create a panel representation of each list element
   * @param nBorderSize
   *          size of the list content border
   * @param nInterElementDistance
   *          distance between the list elements
   */
  public ListPanel(ListModel listModel, PanelCreator<T> panelCreator, int nBorderSize, int nInterElementDistance)
  {
    // Verify parameters
    Require.neqNull(listModel, "listModel");
    Require.neqNull(panelCreator, "panelCreator");

    // Initialize
    m_listModel = listModel;
    m_panelCreator = panelCreator;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBackground(Color.white);
    setBorder(BorderFactory.createEmptyBorder(nBorderSize, nBorderSize, nBorderSize, nBorderSize));

    // Create the list data listener, which keeps the components in sync with the list model
    ListDataListener listDataListener = new ListDataListener() {
      public void intervalAdded(ListDataEvent listDataEvent)
      {
        for (int nIndex = listDataEvent.getIndex0(); nIndex <= listDataEvent.getIndex1(); nIndex++) {

          // Create and add the component to the panel
          T element = (T) m_listModel.getElementAt(nIndex);
          // Invariant: item i sits at component index 2i with struts at the odd indexes between,
          // so n items make 2n - 1 components.
          int nComponentIndex = nIndex * 2;

          // Figure out whether to place space before or after the component.  The layout is comp1, strut, comp2, ..., strut,
          // compN, so each element sits at twice its list index.
          boolean bAddSpacerBefore;
          boolean bAddSpacerAfter;
          // The count is odd or 0 and the index even, so a count below the index means appending,
          // with a strut before; otherwise the item goes ahead of an existing one, with a strut
          // after. e.g. 3 components, adding item 2: strut at 3, panel at 4.
          if (0 == getComponentCount()) {
            bAddSpacerBefore = false;
            bAddSpacerAfter = false;
          } else if (getComponentCount() < nComponentIndex) {
            bAddSpacerBefore = true;
            bAddSpacerAfter = false;
          } else {
            bAddSpacerBefore = false;
            bAddSpacerAfter = true;
          }

          // Add the spacer, component, and spacer
          if (bAddSpacerBefore) {
            add(Box.createVerticalStrut(nInterElementDistance), nComponentIndex - 1);
          }
          add(m_panelCreator.createPanel(element), nComponentIndex);
          if (bAddSpacerAfter) {
            add(Box.createVerticalStrut(nInterElementDistance), nComponentIndex + 1);
          }
        }
      }

      public void intervalRemoved(ListDataEvent listDataEvent)
      {
        // NOTE: we iterate from highest to lowest.  This ensures that the indexes are still valid if we are removing multiple
        // elements in the middle of the interval.
        for (int nIndex = listDataEvent.getIndex1(); nIndex >= listDataEvent.getIndex0(); nIndex--) {

          // Remove the component from the panel
          int nComponentIndex = nIndex * 2;

          // Figure out whether to remove the spacer before or after the component.  The layout is comp1, strut, comp2, ...,
          // strut, compN, so the last component loses the spacer before it and every other one the spacer after it.
          boolean bRemoveSpacerBefore;
          boolean bRemoveSpacerAfter;
          // A lone component has no strut, the last drops the strut before it, any other the strut
          // after; e.g. 5 components, removing item 2 removes indexes 4 then 3.
          if (1 == getComponentCount()) {
            bRemoveSpacerBefore = false;
            bRemoveSpacerAfter = false;
          } else if (getComponentCount() == nComponentIndex + 1) {
            bRemoveSpacerBefore = true;
            bRemoveSpacerAfter = false;
          } else {
            bRemoveSpacerBefore = false;
            bRemoveSpacerAfter = true;
          }

          // Remove the components in descending order, because the component indexes change as each one is removed.
          if (bRemoveSpacerAfter) {
            remove(nComponentIndex + 1);
          }
          remove(nComponentIndex);
          if (bRemoveSpacerBefore) {
            remove(nComponentIndex - 1);
          }
        }
      }

      public void contentsChanged(ListDataEvent listDataEvent)
      {
        // Replace the component of each changed element in the interval
        for (int nIndex = listDataEvent.getIndex0(); nIndex <= listDataEvent.getIndex1(); nIndex++) {
          T element = (T) m_listModel.getElementAt(nIndex);
          int nComponentIndex = nIndex * 2;
          // Struts stay and only the panel at 2i is swapped, so the layout invariant holds.
          remove(nComponentIndex);
          add(m_panelCreator.createPanel(element), nComponentIndex);
        }
      }
    };

    // Add the data listener so that we know when the changes occur and populate with any existing contents
    m_listModel.addListDataListener(listDataListener);
    // Existing items go through intervalAdded, so they get the same layout as later additions.
    if (0 != m_listModel.getSize()) {
      listDataListener.intervalAdded(new ListDataEvent(m_listModel, ListDataEvent.INTERVAL_ADDED, 0, m_listModel.getSize() - 1));
    }
  }

  /**
   * Use the preferred size of the panel as the preferred viewport size.
   *
   * @return the preferred scrollable viewport size
   */
  public Dimension getPreferredScrollableViewportSize()
  {
    // The scroll pane asks for room to show the whole panel.
    return getPreferredSize();
  }

  /**
   * Provide the unit scroll increment for the panel.
   *
   * @param visibleRect
   *          visible rectangle
   * @param orientation
   *          scrolling orientation
   * @param direction
   *          scrolling direction
   * @return the unit scroll increment for the panel
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    // Fixed 15-pixel step for every orientation and direction.
    return 15;
  }

  /**
   * Provide the block scroll increment for the panel.
   *
   * @param visibleRect
   *          visible rectangle
   * @param orientation
   *          scrolling orientation
   * @param direction
   *          scrolling direction
   * @return the block scroll increment for the panel
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    if (SwingConstants.VERTICAL == orientation) {
      // Three quarters of the visible extent; e.g. a 400-pixel-high view scrolls 300, keeping a
      // quarter in sight.
      return visibleRect.height * 3 / 4;
    } else {
      return visibleRect.width * 3 / 4;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean getScrollableTracksViewportWidth()
  {
    // The panel is always sized to the viewport width, so it never scrolls horizontally.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean getScrollableTracksViewportHeight()
  {
    // Height is not forced, so a list taller than the viewport scrolls vertically.
    return false;
  }

  /**
   * Interface which creates panels from a list model element.
   *
   * @param <T> type of the list elements
   */
  public interface PanelCreator<T>
  {
    /**
     * Called once for each element added or changed; the result is placed directly in the panel.
     */
    Component createPanel(T element);
  }
}
