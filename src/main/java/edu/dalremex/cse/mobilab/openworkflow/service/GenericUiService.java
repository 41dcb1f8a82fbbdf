/*
 * Runs a form as a service: the form XML in the descriptor's configuration data becomes a tab of
 * messages, text areas and buttons, and the calling thread blocks until a button is pressed.
 * invoke builds a GenericUiServiceTab, asks the TabManager on the Swing event thread to show it,
 * then waits on a ReplyCatcher that the tab's button listeners complete. The tab fills a
 * synchronized output map while its component is built and while the user edits text. invoke
 * returns a copy of that map after queuing the tab's removal. Because invoke waits for work queued
 * on the event thread, it must not itself run on that thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabManager;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ParameterName;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ParameterNameImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class GenericUiService implements SimpleService
  {
  public Map<Object, Object> invoke(Map<Object, Object> parameters)
    {
    // Both keys are added by ServiceManagerImpl.invokeService, the tab manager only when the
    // manager was given one.
    Assert.eqTrue(parameters.containsKey(ServiceManager.Parameters.CONFIGURATION_DATA),
      "parameters.containsKey(ServiceManager.Parameters.CONFIGURATION_DATA)");
    Assert.eqTrue(parameters.containsKey(ServiceManager.Parameters.TAB_MANAGER),
      "parameters.containsKey(ServiceManager.Parameters.TAB_MANAGER)");
    if (parameters.containsKey(ServiceManager.Parameters.LOGGER))
      {
      Logger logger = (Logger) parameters.get(ServiceManager.Parameters.LOGGER);
      logger.debug("GenericUiService: Invoked with argument keys " + parameters.keySet() + ".");
      }

    ReplyCatcher<Nothing> replyCatcher = new ReplyCatcher<Nothing>();
    final GenericUiServiceTab genericUiServiceTab = new GenericUiServiceTab(
      (Element) parameters.get(ServiceManager.Parameters.CONFIGURATION_DATA), parameters, replyCatcher);
    final TabManager tabManager = (TabManager) parameters.get(ServiceManager.Parameters.TAB_MANAGER);
    // The tab is added on the event thread because its getName and getComponent assert that they
    // run there; the component, and with it the Output values, is built only when the tab manager
    // asks for it.
    SwingUtilities.invokeLater(new Runnable()
    {
    public void run()
      {tabManager.addTab(genericUiServiceTab, TabManager.Category.DYNAMIC, TabManager.FocusStyle.BACKGROUND_ALERT);}
    });

    // Blocks this thread until a button listener calls replyNotification; both listeners pass
    // SUCCEEDED and no value.
    replyCatcher.waitForReply();
    // Removal is only queued, so invoke returns without waiting for the tab to disappear.
    SwingUtilities.invokeLater(new Runnable()
    {
    public void run()
      {tabManager.removeTab(genericUiServiceTab);}
    });

    // This is a copy of the map the tab writes into. It holds Output values, the last text of each
    // TextArea and the pressed button's value.
    return genericUiServiceTab.getOutputParametersMap();
    }


  /**
   * Turns the form element into Swing widgets and collects the values the service returns; its
   * output map is written on the event thread and read by the invoking thread.
   */
  private static class GenericUiServiceTab implements TabModel
    {
    public GenericUiServiceTab(Element formElement, Map<Object, Object> parameters,
      ReplyCatcher<Nothing> replyCatcher)
      {
      Require.neqNull(formElement, "formElement");
      Require.neqNull(parameters, "parameters");
      Require.neqNull(replyCatcher, "replyCatcher");

      m_formElement = formElement;
      m_parameters = parameters;
      m_replyCatcher = replyCatcher;
      }

    public String getName()
      {
      Assert.isAwtThread();
      // The form's Title attribute names the tab; JDOM returns null when the attribute is absent.
      return m_formElement.getAttributeValue(ServiceXml.TITLE_ATTRIBUTE);
      }

    public Component getComponent()
      {
      Assert.isAwtThread();

      // The panel is built once and cached, so Output and initial TextArea values enter the output
      // map only on the first call.
      if (null == m_panel)
        {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.Y_AXIS));
        jPanel.setBackground(Color.white);
        jPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Input elements fill this map as the children are read in document order, so a target is
        // replaced only in elements after its Input. Example: Input Id=3 Replaces="%n%" with
        // parameter 3 = "Ann", then Message Text="Hi %n%", shows "Hi Ann"; with the Message first
        // it shows "Hi %n%".
        Map<String, String> replaceTargetToReplacementMap = new LinkedHashMap<String, String>();

        // Each child must be Output, Input, Message, Button or TextArea; any other name fails the
        // assertion at the end of this chain.
        for (final Element childElement : m_formElement.getChildren())
          if (ServiceXml.OUTPUT_ELEMENT.equals(childElement.getName()))
            {
            Assert.neqNull(childElement.getAttribute(ServiceXml.ID_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.ID_ATTRIBUTE)");
            Assert.neqNull(childElement.getAttribute(ServiceXml.VALUE_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.VALUE_ATTRIBUTE)");

            // Integer.parseInt throws NumberFormatException for a non-numeric Id, and the id must
            // be zero or more.
            int nId = Integer.parseInt(childElement.getAttributeValue(ServiceXml.ID_ATTRIBUTE));
            Assert.geqZero(nId, "nId");
            final ParameterName parameterName = new ParameterNameImpl(nId);
            String sParameterValue = childElement.getAttributeValue(ServiceXml.VALUE_ATTRIBUTE);
            // The value is fixed here, with only the replacements known so far, and is returned
            // whatever the user does.
            m_outputParametersMap.put(parameterName, doRepacements(sParameterValue, replaceTargetToReplacementMap));
            }
          else if (ServiceXml.INPUT_ELEMENT.equals(childElement.getName()))
            {
            Assert.neqNull(childElement.getAttribute(ServiceXml.ID_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.ID_ATTRIBUTE)");
            Assert.neqNull(childElement.getAttribute(ServiceXml.REPLACES_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.REPLACES_ATTRIBUTE)");

            int nId = Integer.parseInt(childElement.getAttributeValue(ServiceXml.ID_ATTRIBUTE));
            Assert.geqZero(nId, "nId");
            ParameterName parameterName = new ParameterNameImpl(nId);
            String sParameterReplaceTarget = childElement.getAttributeValue(ServiceXml.REPLACES_ATTRIBUTE);
            // Looks up the invocation input stored under the parameter name for this id; when
            // there is none, no entry is made and the target text stays as written. The value's
            // toString is what gets substituted.
            Object replacement = m_parameters.get(parameterName);
            if (null != replacement)
              replaceTargetToReplacementMap.put(sParameterReplaceTarget, replacement.toString());
            }
          else if (ServiceXml.MESSAGE_ELEMENT.equals(childElement.getName()))
            {
            Assert.neqNull(childElement.getAttribute(ServiceXml.TEXT_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.TEXT_ATTRIBUTE)");
            // A read-only, word-wrapped text area shows the message.
            JTextArea jTextArea = new JTextArea(doRepacements(childElement.getAttributeValue(ServiceXml.TEXT_ATTRIBUTE),
              replaceTargetToReplacementMap));
            jTextArea.setWrapStyleWord(true);
            jTextArea.setLineWrap(true);
            jTextArea.setEditable(false);
            jPanel.add(jTextArea);
            jPanel.add(Box.createVerticalStrut(4));
            }
          else if (ServiceXml.BUTTON_ELEMENT.equals(childElement.getName()))
            {
            Assert.neqNull(childElement.getAttribute(ServiceXml.TEXT_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.TEXT_ATTRIBUTE)");
            JButton jButton = new JButton(doRepacements(childElement.getAttributeValue(ServiceXml.TEXT_ATTRIBUTE),
              replaceTargetToReplacementMap));
            // 0.5 centres the button horizontally in the vertical BoxLayout.
            jButton.setAlignmentX(0.5f);
            jPanel.add(jButton);
            // A button without Id only ends the form; one with Id also records its Value under
            // that id.
            if (null == childElement.getAttribute(ServiceXml.ID_ATTRIBUTE))
              jButton.addActionListener(new ActionListener()
              {
              public void actionPerformed(ActionEvent e)
                {m_replyCatcher.replyNotification(ReplyStatus.SUCCEEDED, null, null);}
              });
            else
              {
              Assert.neqNull(childElement.getAttribute(ServiceXml.VALUE_ATTRIBUTE),
                "childElement.getAttribute(ServiceXml.VALUE_ATTRIBUTE)");
              int nId = Integer.parseInt(childElement.getAttributeValue(ServiceXml.ID_ATTRIBUTE));
              Assert.geqZero(nId, "nId");
              final ParameterName parameterName = new ParameterNameImpl(nId);
              final String sParameterValue = doRepacements(
                childElement.getAttributeValue(ServiceXml.VALUE_ATTRIBUTE), replaceTargetToReplacementMap);
              jButton.addActionListener(new ActionListener()
              {
              public void actionPerformed(ActionEvent e)
                {
                // The value is stored before the reply, so the copy taken by the waking thread
                // includes it.
                m_outputParametersMap.put(parameterName, sParameterValue);
                m_replyCatcher.replyNotification(ReplyStatus.SUCCEEDED, null, null);
                }
              });
              }
            }
          else if (ServiceXml.TEXT_AREA_ELEMENT.equals(childElement.getName()))
            {
            Assert.neqNull(childElement.getAttribute(ServiceXml.ID_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.ID_ATTRIBUTE)");
            Assert.neqNull(childElement.getAttribute(ServiceXml.VALUE_ATTRIBUTE),
              "childElement.getAttribute(ServiceXml.VALUE_ATTRIBUTE)");

            int nId = Integer.parseInt(childElement.getAttributeValue(ServiceXml.ID_ATTRIBUTE));
            Assert.geqZero(nId, "nId");
            final ParameterName parameterName = new ParameterNameImpl(nId);
            final String sParameterValue = doRepacements(childElement.getAttributeValue(ServiceXml.VALUE_ATTRIBUTE),
              replaceTargetToReplacementMap);
            // The initial Value is stored now, so an untouched text area still returns its
            // starting text.
            m_outputParametersMap.put(parameterName, sParameterValue);
            final JTextArea jTextArea = new JTextArea(sParameterValue);
            jTextArea.setRows(5);
            jTextArea.setWrapStyleWord(true);
            jTextArea.setLineWrap(true);
            // Every insert, removal or attribute change rewrites the entry with the full current
            // text, so the map holds the latest text.
            jTextArea.getDocument().addDocumentListener(new DocumentListener()
            {
            public void insertUpdate(DocumentEvent e)
              {handleUpdate();}

            public void removeUpdate(DocumentEvent e)
              {handleUpdate();}

            public void changedUpdate(DocumentEvent e)
              {handleUpdate();}

            private void handleUpdate()
              {m_outputParametersMap.put(parameterName, jTextArea.getText());}
            });
            JScrollPane jScrollPane = new JScrollPane(jTextArea);
            jPanel.add(jScrollPane);
            jPanel.add(Box.createVerticalStrut(4));
            }
          else
            Assert.valueNeverOccurs(childElement.getName(), "childElement.getName()");

        // The form panel sits at NORTH of a BorderLayout so it keeps its preferred height instead
        // of stretching to fill the tab.
        m_panel = new JPanel(new BorderLayout());
        m_panel.add(jPanel, BorderLayout.NORTH);
        m_panel.setBackground(Color.white);
        m_panel.setBorder(BorderFactory.createLoweredBevelBorder());
        }

      return m_panel;
      }

    /**
     * Applies each target-to-replacement pair in insertion order with String.replace, which
     * replaces every occurrence. Later pairs also act on text produced by earlier ones: pairs A→B
     * then B→C turn "A" into "C". An empty map leaves the text unchanged.
     */
    private String doRepacements(String sMessage, Map<String, String> replaceTargetToReplacementMap)
      {
      for (Map.Entry<String, String> entry : replaceTargetToReplacementMap.entrySet())
        sMessage = sMessage.replace(entry.getKey(), entry.getValue());
      return sMessage;
      }


    public Map<Object, Object> getOutputParametersMap()
      {
      // Copying iterates the map, and a synchronized map guards iteration only while the caller
      // holds its lock; holding it also keeps event-thread writes out during the copy.
      synchronized (m_outputParametersMap)
        {return new LinkedHashMap<Object, Object>(m_outputParametersMap);}
      }


    private final ReplyCatcher<Nothing> m_replyCatcher;
    private final Element m_formElement;
    private final Map<Object, Object> m_parameters;
    /**
     * Synchronized because listeners write it on the event thread while invoke's thread copies it;
     * the LinkedHashMap keeps entries in the order first written.
     */
    private final Map<Object, Object> m_outputParametersMap =
      Collections.synchronizedMap(new LinkedHashMap<Object, Object>());
    private JPanel m_panel;
    }
  }
