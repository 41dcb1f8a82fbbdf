/*
 * Element and attribute names of the form XML that GenericUiService reads from a descriptor's
 * configuration data; each child of the form must be Output, Input, Message, Button or TextArea.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

public interface ServiceXml
  {
  static final String CONFIG_ELEMENT = "Config";
  static final String OUTPUT_ELEMENT = "Output";
  static final String MESSAGE_ELEMENT = "Message";
  static final String BUTTON_ELEMENT = "Button";
  static final String INPUT_ELEMENT = "Input";
  static final String TEXT_AREA_ELEMENT = "TextArea";

  static final String TITLE_ATTRIBUTE = "Title";
  static final String ID_ATTRIBUTE = "Id";
  static final String VALUE_ATTRIBUTE = "Value";
  static final String REPLACES_ATTRIBUTE = "Replaces";
  static final String TEXT_ATTRIBUTE = "Text";
  }
