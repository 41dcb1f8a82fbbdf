/*
 * Swing tab that lists the service descriptors known to a ServiceManager, one bordered card per
 * descriptor showing its name, contract and Java class plus schedule controls. The constructor
 * runs on the AWT event thread and hands subscription off to the executor. The manager's callbacks
 * arrive on the thread the ThreadChecker guards and are forwarded with SwingUtilities.invokeLater,
 * so the shared DefaultListModel is changed only on the event thread. The outer panel is built
 * from that model on the first getComponent call and reused afterwards.
 */
package edu.dalremex.cse.mobilab.openworkflow.service.ui;

import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.ListPanel;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ServicesTab implements TabModel {

    private final ServiceManager m_serviceManager;
    private final Executor m_executor;
    private final ThreadChecker m_threadChecker;
    /**
     * Holds the ServiceDescriptors shown as cards; it is changed only by updateServiceDescriptor
     * on the AWT thread.
     */
    private final DefaultListModel m_listModel;
    /**
     * Null until getComponent first runs; from then on it caches the built panel, so every later
     * call returns the same component.
     */
    private JPanel m_outerPanel;

    /** Constructs a new instance. Requires that the current thread is the AWT event dispatch thread. */
    public ServicesTab(ServiceManager serviceManager, Executor executor, ThreadChecker threadChecker) {
        Require.isAwtThread();
        Require.neqNull(serviceManager, "serviceManager");
        Require.neqNull(executor, "executor");
        Require.neqNull(threadChecker, "threadChecker");
        m_serviceManager = serviceManager;
        m_executor = executor;
        m_threadChecker = threadChecker;
        // subscribe() runs before m_listModel is assigned, but updates reach the model only
        // through invokeLater. Because this constructor runs on the event thread, those queued
        // runnables cannot start until it has returned and the model exists.
        subscribe();
        m_listModel = new DefaultListModel();
    }

    public String getName() {
        return "Services";
    }

    public Component getComponent() {
        if (null == m_outerPanel) {

            // The PanelCreator builds the card for each model element by calling
            // createServicePanel.
            ListPanel<ServiceDescriptor> listPanel = new ListPanel<ServiceDescriptor>(m_listModel, new ListPanel.PanelCreator<ServiceDescriptor>() {
                public Component createPanel(ServiceDescriptor serviceDescriptor) {
                    return createServicePanel(serviceDescriptor);
                }
            }, 10, 10);
            JScrollPane listScrollPane = new JScrollPane(listPanel);
            listScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            // With no horizontal scrollbar, the cards are laid out to the viewport width and only
            // vertical scrolling appears.
            listScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            listScrollPane.getViewport().setBackground(Color.WHITE);

            JPanel bottomPanel = new JPanel();
            bottomPanel.setOpaque(false);
            bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
            bottomPanel.add(Box.createHorizontalGlue());
            bottomPanel.add(new JButton("Create..."));
            bottomPanel.add(Box.createHorizontalGlue());

            m_outerPanel = new JPanel(new BorderLayout());
            m_outerPanel.setOpaque(false);
            m_outerPanel.add(listScrollPane, BorderLayout.CENTER);
            m_outerPanel.add(bottomPanel, BorderLayout.SOUTH);
        }
        return m_outerPanel;
    }

    private Component createServicePanel(ServiceDescriptor serviceDescriptor) {

        JLabel nameLabel = new JLabel("name");
        nameLabel.setText(serviceDescriptor.getServiceName());

        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
        namePanel.setOpaque(false);
        namePanel.add(new JLabel("Name: "));
        namePanel.add(nameLabel);
        namePanel.add(Box.createHorizontalGlue());

        JTextArea descriptionTextArea = new JTextArea();
        descriptionTextArea.setOpaque(false);
        // The description puts the task's compact contract string and the Java class on two lines.
        // Word wrapping and a non-opaque, read-only area let it read as text over the white card
        // background.
        descriptionTextArea.setText(
                "Contract: "
                        + serviceDescriptor.getTask().toCompactString() +
                        "\nClass: "
                        + serviceDescriptor.getJavaClass());
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setEditable(false);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setOpaque(false);
        bottomPanel.add(new JLabel("Schedule "));
        JComboBox comboBox = new JComboBox( new Object[] { "automatically", "after prompting", "never" });
        // The prototype fixes the combo box width to that of its longest option, "after
        // prompting", instead of measuring every item.
        comboBox.setPrototypeDisplayValue("after prompting");
        bottomPanel.add(comboBox);
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(new JButton("Properties"));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        panel.setBackground(Color.WHITE);
        panel.add(namePanel);
        panel.add(descriptionTextArea);
        panel.add(Box.createVerticalStrut(10));
        panel.add(bottomPanel);
        return panel;
    }

    private void subscribe() {
        Assert.isAwtThread();
        // Subscription is moved off the event thread. The runnable requires a non-AWT thread, and
        // the thread the ThreadChecker accepts, before it registers the listener.
        m_executor.execute(new Runnable() {
            public void run() {
                Require.isNotAwtThread();
                m_threadChecker.requireIsCorrectThread();
                m_serviceManager.subscribeServiceDescriptors(new ServiceManager.ServiceDescriptorListener() {
                    public void updateServiceDescriptor(
                            final ServiceDescriptor oldServiceDescriptor,
                            final ServiceDescriptor newServiceDescriptor) {

                        // Callbacks must arrive on that same checked thread. Each one is passed on
                        // to the event thread, with the old and new descriptors captured as
                        // finals.
                        Require.isNotAwtThread();
                        m_threadChecker.requireIsCorrectThread();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Require.isAwtThread();
                                ServicesTab.this.updateServiceDescriptor(oldServiceDescriptor, newServiceDescriptor);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads the pair as a change event. A null old with a new descriptor appends it; an old
     * descriptor with a null new removes it by equals; two non-null values replace the old element
     * in place, keeping its list position. If both are null, the Require checks fail.
     */
    private void updateServiceDescriptor(ServiceDescriptor oldServiceDescriptor, ServiceDescriptor newServiceDescriptor) {
        Assert.isAwtThread();
        if (null == oldServiceDescriptor && null != newServiceDescriptor) {
            m_listModel.addElement(newServiceDescriptor);
        } else if (null != oldServiceDescriptor && null == newServiceDescriptor) {
            m_listModel.removeElement(oldServiceDescriptor);
        } else {
            Require.neqNull(oldServiceDescriptor, "oldServiceDescriptor");
            Require.neqNull(newServiceDescriptor, "newServiceDescriptor");
            // If the old descriptor is not in the model, indexOf returns -1 and setElementAt
            // throws ArrayIndexOutOfBoundsException.
            m_listModel.setElementAt(newServiceDescriptor, m_listModel.indexOf(oldServiceDescriptor));
        }
    }
}
