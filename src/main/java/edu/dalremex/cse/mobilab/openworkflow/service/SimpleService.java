/*
 * Contract for services that ServiceManagerImpl instantiates by class name and runs on a worker
 * thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import java.util.Map;

public interface SimpleService
  {
  Map<Object, Object> invoke(Map<Object, Object> parameters);
  }
