/*
 * Builds the Swing tab for composing a new problem from triggering conditions and goal conditions,
 * then hands it to the workflow manager. The middle list shows the partition's condition bins
 * sorted by label, and the two arrow buttons copy the selected bins into the triggering or goal
 * list as editable conditions with every value ticked. Each row in those lists has an edit button,
 * which swaps the tab to a card of per-value checkboxes, and a close button, which removes the
 * row. A list data listener on both lists keeps the Add Problem action enabled only while each
 * list holds at least one row. Pressing it builds a specification from the rows, queues the
 * manager call on the executor and resets every list to its defaults.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.ui;

import edu.dalremex.cse.mobilab.openworkflow.shell.ui.ImageIconCache;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.ListPanel;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attribute;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AttributeImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionBin;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Specification;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SpecificationImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Type;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ValueSetImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelper;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicPanelUI;

public class AddProblemTabModel implements TabModel {

    /**
     * Card names under which the list view and the per-condition edit view are registered in the
     * top panel's CardLayout; show and add must use the same strings.
     */
    private static final String MAIN_PANEL_CARD = "MAIN_PANEL_CARD";
    private static final String EDIT_PANEL_CARD = "EDIT_PANEL_CARD";

    /**
     * Runs the workflow manager call off the caller's thread so the button handler returns at
     * once.
     */
    private final Executor m_executor;
    private final WorkflowManager m_workflowManager;
    private final ConditionPartition m_conditionPartition;
    /**
     * Conditions that resetModels puts back into the triggering list on start and after every
     * added problem; each must be held by the bin the partition returns for it.
     */
    private final Collection<Condition> m_defaultPreconditions;
    private final Collection<Condition> m_defaultPostconditions;
    private final WorkflowAllocationHelper m_workflowAllocationHelper;

    private final Component m_component;
    /**
     * Created in createComponent, so any method that touches these models must run after it; the
     * constructor keeps that order.
     */
    private DefaultListModel m_preconditionListModel;
    private DefaultListModel m_availableListModel;
    private DefaultListModel m_postconditionListModel;

    /**
     * Its enabled state is recomputed by updateAddProblemAction whenever either condition list
     * changes.
     */
    private AbstractAction m_addProblemAction;
    private JList m_availableList;
    private CardLayout m_cardLayout;
    private JPanel m_topPanel;
    /**
     * The edit card now on show, shared between the row's edit button that adds it and the Done
     * button that removes it again.
     */
    private JPanel m_currentEditPanel;

    /**
     * Stores the collaborators, builds the component and only then fills the models, because
     * resetModels relies on the list models that createComponent creates.
     */
    public AddProblemTabModel(final Executor executor,
                              final WorkflowManager workflowManager,
                              final ConditionPartition conditionPartition,
                              final Collection<Condition> defaultPreconditions,
                              final Collection<Condition> defaultPostconditions,
                              final WorkflowAllocationHelper workflowAllocationHelper) {
        // Every argument goes through Require before any field is set, so a bad argument stops
        // construction before the UI is built.
        Require.neqNull(executor, "executor");
        Require.neqNull(workflowManager, "workflowManager");
        Require.neqNull(conditionPartition, "conditionPartition");
        Require.neqNull(defaultPreconditions, "defaultPreconditions");
        Require.neqNull(defaultPostconditions, "defaultPostconditions");
        Require.neqNull(workflowAllocationHelper, "workflowAllocationHelper");
        m_executor = executor;
        m_workflowManager = workflowManager;
        m_conditionPartition = conditionPartition;
        m_defaultPreconditions = defaultPreconditions;
        m_defaultPostconditions = defaultPostconditions;
        m_workflowAllocationHelper = workflowAllocationHelper;
        m_component = createComponent();
        resetModels();
    }

    @Override
    public String getName() {
        return "Add Problem";
    }

    @Override
    public Component getComponent() {
        return m_component;
    }

    /**
     * Lays out one column of three lists with their labels, the two arrow buttons between them and
     * the Add Problem button at the bottom, all inside the main card of a CardLayout panel.
     */
    private Component createComponent() {

        // One listener is shared by both condition lists, so adding, removing or changing rows in
        // either list re-evaluates the Add Problem action.
        final ListDataListener _listDataListener = new ListDataListener() {
            @Override
            public void intervalAdded(final ListDataEvent e) {
                contentsChanged(e);
            }

            @Override
            public void intervalRemoved(final ListDataEvent e) {
                contentsChanged(e);
            }

            @Override
            public void contentsChanged(final ListDataEvent e) {
                updateAddProblemAction();
            }
        };

        final JPanel _preconditionLabelPanel = new JPanel(new BorderLayout());
        _preconditionLabelPanel.setOpaque(false);
        _preconditionLabelPanel.add(new JLabel("Triggering Conditions"), BorderLayout.WEST);
        m_preconditionListModel = new DefaultListModel();
        // The available list gets no such listener because its contents do not affect whether a
        // problem can be added.
        m_preconditionListModel.addListDataListener(_listDataListener);
        final ListPanel<EditableCondition> _preconditionList =
                new ListPanel<EditableCondition>(m_preconditionListModel,
                        constructPanelCreator(m_preconditionListModel), 2, 1);
        final JScrollPane _preconditionListScrollPane = new JScrollPane(_preconditionList);
        _preconditionListScrollPane.setBorder(BorderFactory.createEtchedBorder());
        _preconditionListScrollPane.getViewport().setBackground(Color.WHITE);

        final JButton _addPreconditionsButton = new JButton(ImageIconCache.getImageIconFromResource("up_arrow.png"));
        _addPreconditionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Copies the bins selected in the available list into the triggering list; the
                // available list itself is left unchanged.
                addConditions(m_availableList, m_preconditionListModel);
            }
        });
        final JPanel _upperShiftButtonsPanel = new JPanel();
        _upperShiftButtonsPanel.setLayout(new BoxLayout(_upperShiftButtonsPanel, BoxLayout.LINE_AXIS));
        _upperShiftButtonsPanel.setOpaque(false);
        _upperShiftButtonsPanel.add(Box.createHorizontalGlue());
        _upperShiftButtonsPanel.add(_addPreconditionsButton);
        _upperShiftButtonsPanel.add(Box.createHorizontalGlue());

        final JPanel _availableLabelPanel = new JPanel(new BorderLayout());
        _availableLabelPanel.setOpaque(false);
        _availableLabelPanel.add(new JLabel("Available Conditions"), BorderLayout.WEST);
        m_availableListModel = new DefaultListModel();
        m_availableList = new JList(m_availableListModel);
        m_availableList.setBackground(new Color(0xE0E0E0));
        // Multiple-interval selection lets one arrow click add several bins at once, one row per
        // selected index.
        m_availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_availableList.setLayoutOrientation(JList.VERTICAL);
        final JScrollPane _availableListScrollPane = new JScrollPane(m_availableList);

        final JButton _addPostconditionsButton = new JButton(ImageIconCache.getImageIconFromResource("down_arrow.png"));
        _addPostconditionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                addConditions(m_availableList, m_postconditionListModel);
            }
        });
        final JPanel _lowerShiftButtonsPanel = new JPanel();
        _lowerShiftButtonsPanel.setLayout(new BoxLayout(_lowerShiftButtonsPanel, BoxLayout.LINE_AXIS));
        _lowerShiftButtonsPanel.setOpaque(false);
        _lowerShiftButtonsPanel.add(Box.createHorizontalGlue());
        _lowerShiftButtonsPanel.add(_addPostconditionsButton);
        _lowerShiftButtonsPanel.add(Box.createHorizontalGlue());

        final JPanel _postconditionLabelPanel = new JPanel(new BorderLayout());
        _postconditionLabelPanel.setOpaque(false);
        _postconditionLabelPanel.add(new JLabel("Goal Conditions"), BorderLayout.WEST);
        m_postconditionListModel = new DefaultListModel();
        m_postconditionListModel.addListDataListener(_listDataListener);
        final ListPanel<EditableCondition> _postconditionList =
                new ListPanel<EditableCondition>(m_postconditionListModel,
                        constructPanelCreator(m_postconditionListModel), 2, 1);
        final JScrollPane _postconditionListScrollPane = new JScrollPane(_postconditionList);
        _postconditionListScrollPane.getViewport().setBackground(Color.WHITE);

        m_addProblemAction = new AbstractAction("Add Problem") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                handleAddProblem();
            }
        };
        final JButton _addProblemButton = new JButton(m_addProblemAction);
        _addProblemButton.setAlignmentX(0.5f);
        final JPanel _addProblemButtonPanel = new JPanel();
        _addProblemButtonPanel.setLayout(new BoxLayout(_addProblemButtonPanel, BoxLayout.LINE_AXIS));
        _addProblemButtonPanel.setOpaque(false);
        _addProblemButtonPanel.add(Box.createHorizontalGlue());
        _addProblemButtonPanel.add(_addProblemButton);
        _addProblemButtonPanel.add(Box.createHorizontalGlue());

        final JPanel _panel = new JPanel();
        _panel.setOpaque(false);
        _panel.setLayout(new GridBagLayout());
        final GridBagConstraints _gbc = new GridBagConstraints();
        // Grid rows run top to bottom: label 0, triggering list 1 to 3, strut 4, up arrow 5,
        // available label 6 to 8, available list 9, strut 10, down arrow 11, goal label 12 to 14,
        // goal list 15, strut 16, Add Problem button 17.
        _gbc.gridwidth = 1;
        _gbc.gridheight = 1;
        _gbc.gridx = 0;

        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.weightx = 1;
        _gbc.gridy = 0;
        _gbc.weighty = 0;
        _panel.add(_preconditionLabelPanel, _gbc);

        _gbc.gridy = 1;
        // Only the three list scroll panes get weighty 1, so any extra height is shared among them
        // and the labels, struts and buttons keep their preferred height.
        _gbc.weighty = 1;
        _gbc.gridheight = 3;

        _gbc.fill = GridBagConstraints.BOTH;
        // Gives each list a small preferred height so the grid can lay them out before they are
        // stretched.
        _preconditionListScrollPane.setPreferredSize(new Dimension(200, 80));
        _panel.add(_preconditionListScrollPane, _gbc);

        _gbc.gridy = 4;
        _gbc.weighty = 0;
        _gbc.gridheight = 1;

        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(Box.createVerticalStrut(8), _gbc);

        _gbc.gridy = 5;
        _gbc.weighty = 0;
        _panel.add(_upperShiftButtonsPanel, _gbc);

        _gbc.gridy = 6;
        _gbc.weighty = 0;
        _gbc.gridheight = 3;

        _panel.add(_availableLabelPanel, _gbc);

        _gbc.gridy = 9;
        _gbc.weighty = 1;
        _gbc.gridheight = 1;

        _gbc.fill = GridBagConstraints.BOTH;
        _availableListScrollPane.setPreferredSize(new Dimension(200, 80));
        _panel.add(_availableListScrollPane, _gbc);

        _gbc.gridy = 10;
        _gbc.weighty = 0;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(Box.createVerticalStrut(8), _gbc);

        _gbc.gridy = 11;
        _gbc.weighty = 0;
        _panel.add(_lowerShiftButtonsPanel, _gbc);

        _gbc.gridy = 12;
        _gbc.weighty = 0;
        _gbc.gridheight = 3;
        _panel.add(_postconditionLabelPanel, _gbc);

        _gbc.gridy = 15;
        _gbc.weighty = 1;
        _gbc.gridheight = 1;
        _gbc.fill = GridBagConstraints.BOTH;
        _postconditionListScrollPane.setPreferredSize(new Dimension(200, 80));
        _panel.add(_postconditionListScrollPane, _gbc);

        _gbc.gridy = 16;
        _gbc.weighty = 0;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(Box.createVerticalStrut(8), _gbc);

        _gbc.gridy = 17;
        _gbc.weighty = 0;
        _panel.add(_addProblemButtonPanel, _gbc);

        // The main panel becomes the first card and so shows first; edit cards are added and
        // removed later under EDIT_PANEL_CARD.
        m_topPanel = new JPanel();
        m_cardLayout = new CardLayout();
        m_topPanel.setLayout(m_cardLayout);
        m_topPanel.add(_panel, MAIN_PANEL_CARD);
        m_topPanel.setOpaque(false);
        return m_topPanel;
    }

    /**
     * Returns the row factory for one condition list; the model is captured so a row's close
     * button removes the row from the list it was shown in.
     */
    private ListPanel.PanelCreator<EditableCondition> constructPanelCreator(final DefaultListModel listModel) {
        return new ListPanel.PanelCreator<EditableCondition>() {
            @Override
            public Component createPanel(final EditableCondition editableCondition) {
                final JPanel _panel = new JPanel();
                _panel.setUI(new BasicPanelUI() {
                    private final Color m_topColor = new Color(240, 240, 255);
                    private final Color m_midColor = new Color(255, 255, 255);
                    private final Color m_bottomColor = new Color(224, 224, 255);

                    @Override
                    public void paint(final Graphics g, final JComponent c) {
                        final Graphics2D g2 = (Graphics2D) g;
                        final float _d_mid = c.getHeight() * 0.8f;
                        g2.setPaint(new GradientPaint(0.0f, 0.0f, m_topColor, 0.0f, _d_mid, m_midColor));
                        g2.fill(new Rectangle2D.Double(0, 0, c.getWidth(), _d_mid));
                        g2.setPaint(new GradientPaint(0.0f, _d_mid, m_midColor, 0.0f, c.getHeight(), m_bottomColor));
                        g2.fill(new Rectangle2D.Double(0, _d_mid, c.getWidth(), c.getHeight()));
                        g2.setColor(m_bottomColor);
                        g2.drawLine(0, 0, 0, c.getHeight());
                    }
                });
                _panel.setLayout(new GridBagLayout());
                final GridBagConstraints _gbc = new GridBagConstraints();
                _gbc.fill = GridBagConstraints.HORIZONTAL;
                _gbc.gridheight = 1;
                _gbc.gridx = 0;
                _gbc.gridy = 0;
                _gbc.weighty = 1;

                // The label spans eight grid columns with all the horizontal weight, so the two
                // buttons in columns 8 and 9 stay at their icon size at the right edge.
                _gbc.gridwidth = 8;
                _gbc.weightx = 1;
                final JLabel _label = new JLabel(editableCondition.toString());
                _label.setBorder(new EmptyBorder(0, 4, 0, 4));
                // Keeps the row text current while the user ticks values in the edit card, since
                // each addValue or removeValue that changes a set notifies this listener.
                editableCondition.addListener(new EditableCondition.Listener() {
                    @Override
                    public void changed() {
                        _label.setText(editableCondition.toString());
                    }
                });
                _panel.add(_label, _gbc);

                _gbc.gridwidth = 1;
                _gbc.weightx = 0;

                _gbc.gridx = 8;
                final JButton _editButton =
                        new JButton(ImageIconCache.getImageIconFromResource("more_options.png"));
                _editButton.setMargin(new Insets(0, 0, 0, 0));
                _editButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Builds a new edit card on each click and shows it; the Done button
                        // removes it again, so only one edit card is in the panel at a time.
                        m_currentEditPanel = constructEditPanel(editableCondition);
                        m_topPanel.add(m_currentEditPanel, EDIT_PANEL_CARD);
                        m_cardLayout.show(m_topPanel, EDIT_PANEL_CARD);
                    }
                });
                _panel.add(_editButton, _gbc);

                _gbc.gridx = 9;
                final JButton _closeButton =
                        new JButton(ImageIconCache.getImageIconFromResource("close_x.png"));
                _closeButton.setMargin(new Insets(0, 0, 0, 0));
                _closeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // EditableCondition keeps Object's equals, so this removes exactly this
                        // row object; the removal also fires the list listener that re-evaluates
                        // the Add Problem action.
                        listModel.removeElement(editableCondition);
                    }
                });
                _panel.add(_closeButton, _gbc);

                return _panel;
            }
        };
    }

    /**
     * Builds a scrollable card with one bordered group per attribute name of the condition's bin
     * and one checkbox per possible value, with a Done button at the bottom right that goes back
     * to the main card.
     */
    private JPanel constructEditPanel(final EditableCondition editableCondition) {
        final JPanel _centerPanel = new JPanel();
        _centerPanel.setOpaque(false);
        _centerPanel.setLayout(new GridBagLayout());

        final JButton _backButton = new JButton("<< Done");
        _backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Shows the main card before removing the edit card, so the layout never has to
                // show a card that has just been taken away.
                m_cardLayout.show(m_topPanel, MAIN_PANEL_CARD);
                m_topPanel.remove(m_currentEditPanel);
            }
        });

        final GridBagConstraints _centerGBC = new GridBagConstraints();
        _centerGBC.gridwidth = 1;
        _centerGBC.gridheight = 1;
        _centerGBC.weightx = 1;
        _centerGBC.weighty = 0;
        _centerGBC.gridx = 0;
        _centerGBC.gridy = 0;
        _centerGBC.anchor = GridBagConstraints.PAGE_START;
        _centerGBC.fill = GridBagConstraints.HORIZONTAL;
        // Each group takes the next grid row in the centre panel; _centerGBC.gridy is advanced
        // after each group.
        for (final String _attributeName : editableCondition.m_conditionBin.getNames()) {
            final JPanel _subPanel = new JPanel();
            _subPanel.setOpaque(false);
            _subPanel.setLayout(new GridBagLayout());
            final GridBagConstraints _gbc = new GridBagConstraints();
            _gbc.gridwidth = 1;
            _gbc.gridheight = 1;
            _gbc.weightx = 1;
            _gbc.weighty = 0;
            _gbc.gridx = 0;
            _gbc.gridy = 0;

            _gbc.fill = GridBagConstraints.HORIZONTAL;
            final JLabel _label = new JLabel(_attributeName);
            _subPanel.add(_label, _gbc);

            _gbc.gridy = 1;
            for (final Object _valueObject : editableCondition.m_conditionBin.getValuesForName(_attributeName)) {
                final JCheckBox _checkBox = new JCheckBox(_valueObject.toString());
                _checkBox.setOpaque(false);
                // The box starts ticked when the value is already in the condition's chosen set;
                // the item listener is added only after this call, so the initial state does not
                // trigger it.
                _checkBox.setSelected(editableCondition.m_nameToValuesMap.get(_attributeName).contains(_valueObject));
                _checkBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(final ItemEvent changeEvent) {
                        if (_checkBox.isSelected()) {
                            editableCondition.addValue(_attributeName, _valueObject);
                        } else {
                            editableCondition.removeValue(_attributeName, _valueObject);
                        }
                        // Done is disabled while any attribute has no ticked value; unticking the
                        // last value of one name disables it and ticking any value of that name
                        // enables it again.
                        _backButton.setEnabled(checkEnableGoBackButton(editableCondition));
                    }
                });

                final JPanel _subSubPanel = new JPanel();
                _subSubPanel.setLayout(new BorderLayout());
                _subSubPanel.setOpaque(false);
                // A 10 pixel strut on the left indents the checkboxes under their attribute label.
                _subSubPanel.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
                _subSubPanel.add(_checkBox, BorderLayout.CENTER);

                _subPanel.add(_subSubPanel, _gbc);
                _gbc.gridy++;
            }
            _subPanel.setBorder(BorderFactory.createEtchedBorder());
            _centerPanel.add(_subPanel, _centerGBC);
            _centerGBC.gridy++;
        }
        // The final strut takes all leftover height with weighty 1, so the groups stay packed at
        // the top of the scroll pane instead of spreading out.
        _centerGBC.fill = GridBagConstraints.BOTH;
        _centerGBC.weighty = 1;
        _centerPanel.add(Box.createVerticalStrut(10), _centerGBC);

        final JPanel _topPanel = new JPanel();
        _topPanel.setOpaque(false);
        _topPanel.setLayout(new GridBagLayout());
        final GridBagConstraints _topGBC = new GridBagConstraints();
        _topGBC.gridheight = 1;
        _topGBC.gridwidth = 1;
        _topGBC.gridx = 0;
        _topGBC.gridy = 0;
        _topGBC.weightx = 1;
        _topGBC.weighty = 1;
        _topGBC.fill = GridBagConstraints.BOTH;
        final JScrollPane _centerPanelScrollPane = new JScrollPane(_centerPanel);
        _centerPanelScrollPane.setWheelScrollingEnabled(true);
        _centerPanelScrollPane.getViewport().setBackground(Color.WHITE);
        _centerPanelScrollPane.setPreferredSize(new Dimension(100, 200));
        // Scrolls 15 pixels per wheel notch or arrow step.
        _centerPanelScrollPane.getVerticalScrollBar().setUnitIncrement(15);
        _topPanel.add(_centerPanelScrollPane, _topGBC);

        _topGBC.gridy = 1;
        _topGBC.weighty = 0;
        _topGBC.weightx = 0;
        _topGBC.fill = GridBagConstraints.NONE;
        _topGBC.anchor = GridBagConstraints.SOUTHEAST;
        // The Done button gets a fixed preferred size and, with fill NONE and a SOUTHEAST anchor,
        // sits in the bottom right corner.
        _backButton.setPreferredSize(new Dimension(100, 22));
        _topPanel.add(_backButton, _topGBC);

        return _topPanel;
    }

    /**
     * Returns true only when every attribute name of the bin has at least one chosen value; for
     * names Meaning={Fire} and Floor={} it returns false.
     */
    private boolean checkEnableGoBackButton(final EditableCondition editableCondition) {
        for (final String _sName : editableCondition.m_conditionBin.getNames()) {
            if (editableCondition.m_nameToValuesMap.get(_sName).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one new row for each selected index in the source list, with every value of the bin
     * ticked; selecting a bin again adds another independent row rather than merging with the
     * earlier one.
     */
    private void addConditions(final JList sourceList, final DefaultListModel targetListModel) {
        // The cast relies on the available list being built on a DefaultListModel, as
        // createComponent does.
        final DefaultListModel _sourceListModel = (DefaultListModel) sourceList.getModel();
        for (final int _nSelectedIndex : sourceList.getSelectedIndices()) {
            final ConditionBin _conditionBin = (ConditionBin) _sourceListModel.get(_nSelectedIndex);
            targetListModel.addElement(new EditableCondition(_conditionBin));
        }
    }

    /**
     * Restores the defaults: the triggering and goal lists are refilled from the default
     * conditions, and the available list is rebuilt from the partition's current bins.
     */
    private void resetModels() {
        m_preconditionListModel.removeAllElements();
        for (final Condition _condition : m_defaultPreconditions) {
            // The second EditableCondition constructor requires the returned bin to hold the
            // condition, so each default condition must fall into one of the partition's bins.
            final ConditionBin _conditionBin = m_conditionPartition.getBinForCondition(_condition);
            final EditableCondition _editableCondition = new EditableCondition(_condition, _conditionBin);
            m_preconditionListModel.addElement(_editableCondition);
        }
        m_postconditionListModel.removeAllElements();
        for (final Condition _condition : m_defaultPostconditions) {
            final ConditionBin _conditionBin = m_conditionPartition.getBinForCondition(_condition);
            final EditableCondition _editableCondition = new EditableCondition(_condition, _conditionBin);
            m_postconditionListModel.addElement(_editableCondition);
        }
        m_availableListModel.removeAllElements();
        // Keying a TreeMap by the wrapper's label sorts the available list alphabetically by
        // label; two bins with the same label leave only the later one in the list.
        final Map<String, ConditionBin> _nameToConditionBinMap = new TreeMap<String, ConditionBin>();
        for (final ConditionBin _conditionBin : m_conditionPartition.getConditionBins()) {
            final ConditionBinWrapper _conditionBinWrapper = new ConditionBinWrapper(_conditionBin);
            _nameToConditionBinMap.put(_conditionBinWrapper.toString(), _conditionBinWrapper);
        }
        for (final ConditionBin _conditionBin : _nameToConditionBinMap.values()) {
            m_availableListModel.addElement(_conditionBin);
        }
        // Called explicitly because clearing and refilling empty models fires no list events, so
        // without it the action would keep its old state, for example when both default
        // collections are empty.
        updateAddProblemAction();
    }

    /**
     * Enabled only when both lists are non-empty; with 2 triggering rows and 0 goal rows it is
     * disabled.
     */
    private void updateAddProblemAction() {
        m_addProblemAction.setEnabled(0 < m_preconditionListModel.getSize()
                && 0 < m_postconditionListModel.getSize());
    }

    /**
     * Turns the current rows into conditions, builds a specification with no relations and submits
     * addProblem to the executor under an id made from "workflowID_" and the current millisecond
     * time.
     */
    private void handleAddProblem() {
        // A LinkedHashSet keeps the rows' order and keeps only one of any conditions that compare
        // equal.
        final Set<Condition> _preconditions = new LinkedHashSet<Condition>();
        for (int _nIndex = 0; _nIndex < m_preconditionListModel.getSize(); _nIndex++) {
            _preconditions.add(((EditableCondition) m_preconditionListModel.getElementAt(_nIndex)).getCondition());
        }
        final Set<Condition> _postconditions = new LinkedHashSet<Condition>();
        for (int _nIndex = 0; _nIndex < m_postconditionListModel.getSize(); _nIndex++) {
            _postconditions.add(((EditableCondition) m_postconditionListModel.getElementAt(_nIndex)).getCondition());
        }
        final Specification _specification =
                new SpecificationImpl(_preconditions, _postconditions, Specification.NO_RELATIONS);
        // The specification is built before the task is queued, so the resetModels call below,
        // which runs at once and does not wait for the task, cannot change what is submitted.
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                m_workflowManager.addProblem(_specification, new WorkflowIdImpl("workflowID_"
                        + System.currentTimeMillis()), m_workflowAllocationHelper);
            }
        });
        resetModels();
    }

    /**
     * One row in a condition list: the bin it came from and, for each attribute name, the set of
     * values the user has chosen, kept in a TreeMap so names iterate in sorted order.
     */
    private static class EditableCondition {
        private final ConditionBin m_conditionBin;
        private final Map<String, Set<Object>> m_nameToValuesMap = new TreeMap<String, Set<Object>>();
        /**
         * Notified only when a chosen-value set really changes.
         */
        private final Set<Listener> m_listeners = new LinkedHashSet<Listener>();

        /**
         * Starts with every value the bin allows for each name chosen, which is how rows added
         * from the available list begin.
         */
        public EditableCondition(final ConditionBin conditionBin) {
            Require.neqNull(conditionBin, "conditionBin");
            m_conditionBin = conditionBin;
            for (final String _sName : m_conditionBin.getNames()) {
                final Set<Object> _values = new LinkedHashSet<Object>(m_conditionBin.getValuesForName(_sName));
                m_nameToValuesMap.put(_sName, _values);
            }
        }

        /**
         * Starts from an existing condition, copying each attribute's values as the chosen set;
         * each attribute's value set must be a ValueSetImpl, or the cast throws
         * ClassCastException.
         */
        public EditableCondition(final Condition condition, final ConditionBin conditionBin) {
            Require.neqNull(condition, "condition");
            Require.neqNull(conditionBin, "conditionBin");
            Require.eqTrue(conditionBin.holds(condition), "conditionBin.holds(condition)");
            m_conditionBin = conditionBin;
            for (final Attribute _attribute : condition) {
                final Set<Object> _values =
                        new LinkedHashSet<Object>(((ValueSetImpl)_attribute.getValueSet()).values());
                m_nameToValuesMap.put(_attribute.getName(), _values);
            }
        }

        @Override
        public String toString() {
            final StringBuilder _stringBuilder = new StringBuilder();
            final Set<Object> _meaningValues = m_nameToValuesMap.get("Meaning");
            if (null != _meaningValues) {
                if (1 == _meaningValues.size()) {
                    _stringBuilder.append(_meaningValues.iterator().next());
                } else {
                    _stringBuilder.append(_meaningValues);
                }
            }
            for (final Map.Entry<String, Set<Object>> _entry : m_nameToValuesMap.entrySet()) {
                if ("Meaning".equals(_entry.getKey())) {
                    continue;
                }
                if (0 < _stringBuilder.length()) {
                    _stringBuilder.append(", ");
                }
                _stringBuilder.append(_entry.getKey());
                _stringBuilder.append(":");
                _stringBuilder.append(_entry.getValue());
            }
            return _stringBuilder.toString();
        }

        /**
         * Builds one attribute per name of the bin, in the bin's name order, with the bin's type
         * and the values now chosen for that name.
         */
        public Condition getCondition() {
            final List<Attribute> _attributes = new LinkedList<Attribute>();
            for (final String _sName : m_conditionBin.getNames()) {
                _attributes.add(new AttributeImpl(_sName, m_conditionBin.getTypeForName(_sName),
                        m_nameToValuesMap.get(_sName)));
            }
            return new ConditionImpl(_attributes);
        }

        public void addListener(final Listener listener) {
            Require.neqNull(listener, "listener");
            // Adding the same listener twice is rejected by the Require check instead of being
            // ignored.
            Require.eqFalse(m_listeners.contains(listener), "m_listeners.contains(listener)");
            m_listeners.add(listener);
        }

        public void removeListener(final Listener listener) {
            Require.neqNull(listener, "listener");
            Require.eqTrue(m_listeners.contains(listener), "m_listeners.contains(listener)");
            m_listeners.remove(listener);
        }

        /**
         * The name must already be a key in the map; listeners are told only when the value was
         * not yet in the set, so ticking an already chosen value stays silent.
         */
        public void addValue(final String sName, final Object value) {
            final boolean _bChanged = m_nameToValuesMap.get(sName).add(value);
            if (_bChanged) {
                for (final Listener _listener : m_listeners) {
                    _listener.changed();
                }
            }
        }

        /**
         * Mirrors addValue: listeners are told only when the value was actually in the set and has
         * been removed.
         */
        public void removeValue(final String sName, final Object value) {
            final boolean _bChanged = m_nameToValuesMap.get(sName).remove(value);
            if (_bChanged) {
                for (final Listener _listener : m_listeners) {
                    _listener.changed();
                }
            }
        }

        static interface Listener {
            void changed();
        }
    }

    // Delegates to a bin while giving it a readable label for the available list.
    private static class ConditionBinWrapper implements ConditionBin {
        /**
         * Every ConditionBin method forwards to this bin; only toString adds its own behaviour.
         */
        private final ConditionBin m_conditionBin;

        public ConditionBinWrapper(final ConditionBin conditionBin) {
            m_conditionBin = conditionBin;
        }

        public boolean holds(final Condition c) {
            return m_conditionBin.holds(c);
        }

        public Set<String> getNames() {
            return m_conditionBin.getNames();
        }

        public Type getTypeForName(final String sName) {
            return m_conditionBin.getTypeForName(sName);
        }

        public Set<Object> getValuesForName(final String sName) {
            return m_conditionBin.getValuesForName(sName);
        }

        @Override
        public String toString() {
            final StringBuilder _stringBuilder = new StringBuilder();
            final Set<Object> _meaningValues = getValuesForName("Meaning");
            if (null != _meaningValues) {
                if (1 == _meaningValues.size()) {
                    _stringBuilder.append(_meaningValues.iterator().next());
                } else {
                    _stringBuilder.append(_meaningValues);
                }
            }
            for (final String _sName : getNames()) {
                if ("Meaning".equals(_sName)) {
                    continue;
                }
                if (0 < _stringBuilder.length()) {
                    _stringBuilder.append(", ");
                }
                _stringBuilder.append(_sName);
                _stringBuilder.append(":");
                _stringBuilder.append(getValuesForName(_sName));
            }
            return _stringBuilder.toString();
        }
    }
}
