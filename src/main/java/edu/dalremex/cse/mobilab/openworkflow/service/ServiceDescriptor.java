/*
 * Read-only view of a stored service, tying the task it can perform to the class and configuration
 * that run it.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import org.jdom2.Element;

public interface ServiceDescriptor
  {
  String getServiceName();
  Task getTask();
  public String getJavaClass();
  public Element getConfigurationData();
  }
