/*
 * Immutable value for one stored service whose equality compares the configuration by its XML text
 * rather than by element identity.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import org.jdom2.Element;

public class ServiceDescriptorImpl implements ServiceDescriptor
  {
  public ServiceDescriptorImpl(String sName, Task task, String sJavaClass, Element configurationData)
    {
    Require.nonempty(sName, "sName");
    Require.neqNull(task, "task");
    Require.nonempty(sJavaClass, "sJavaClass");

    m_sName = sName;
    m_task = task;
    m_sJavaClass = sJavaClass;
    // The configuration data is not checked and may be null.
    m_configurationData = configurationData;
    }

  public String getServiceName()
    {return m_sName;}

  public Task getTask()
    {return m_task;}

  public String getJavaClass()
    {return m_sJavaClass;}

  public Element getConfigurationData()
    {return m_configurationData;}

  public boolean equals(Object that)
    {
    if (this == that)
      return true;
    else if ((null == that) || (getClass() != that.getClass()))
      return false;

    ServiceDescriptorImpl serviceDescriptor = (ServiceDescriptorImpl) that;

    // The configurations are compared through their serialized XML, so two separate trees with the
    // same XML text count as equal; when this configuration is null, the other must be null too.
    if (!m_sName.equals(serviceDescriptor.m_sName))
      return false;
    else if (!m_task.equals(serviceDescriptor.m_task))
      return false;
    else if (!m_sJavaClass.equals(serviceDescriptor.m_sJavaClass))
      return false;
    else if (m_configurationData != null ?
      !XmlUtil.getElementAsXmlString(m_configurationData).equals(
        XmlUtil.getElementAsXmlString(serviceDescriptor.m_configurationData))
      : serviceDescriptor.m_configurationData != null)
      return false;

    return true;
    }

  public int hashCode()
    {
    int result;
    // Combines the fields with the multiplier 31 and hashes the configuration's XML text, as
    // equals compares it, so equal descriptors hash alike; a null configuration adds 0.
    result = m_sName.hashCode();
    result = 31 * result + m_task.hashCode();
    result = 31 * result + m_sJavaClass.hashCode();
    result = 31 * result + (m_configurationData != null ?
      XmlUtil.getElementAsXmlString(m_configurationData).hashCode() : 0);
    return result;
    }

  /**
   * The configuration is left out of this text.
   */
  public String toString()
    {return "{ServiceDescriptor name:\"" + m_sName + "\" task:" +
      m_task.toCompactString() + " javaClass:" + m_sJavaClass +"}";}


  private final String m_sName;
  private final Task m_task;
  private final String m_sJavaClass;
  private final Element m_configurationData;
  }
