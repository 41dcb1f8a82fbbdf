package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.LocationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRoute;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TravelRouteImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptor;
import edu.dalremex.cse.mobilab.openworkflow.service.ServiceDescriptorImpl;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.verify.RequirementFailure;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attribute;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AttributeImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.EqualsRelation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Relation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskLocalVariableId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Type;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TypeImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Types;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ValueSet;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ValueSetImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * Contains methods to serialize various data structures that take the 
 * form of XML JDOM Elements.
 * 
 * @see org.jdom.Element
 *
 */
public class SimpleXmlSerializer {

    public static final String FRAGMENT_ELEMENT = "Fragment";
    public static final String TASK_ELEMENT = "Task";
    public static final String CONTRACT_ELEMENT = "Contract";
    public static final String PRECONDITION_ELEMENT = "Precondition";
    public static final String POSTCONDITION_ELEMENT = "Postcondition";
    public static final String RELATION_ELEMENT = "Relation";
    public static final String CONDITION_ELEMENT = "Condition";
    public static final String ATTRIBUTE_ELEMENT = "Attribute";
    public static final String NAME_ATTRIBUTE = "Name";
    public static final String TYPE_ATTRIBUTE = "Type";
    public static final String VALUE_SET_CLASS_ATTRIBUTE = "ValueSetClass";
    public static final String VALUE_ELEMENT = "Value";
    public static final String SERVICE_DESCRIPTOR_ELEMENT = "Service";
    public static final String SERVICE_NAME_ATTRIBUTE = NAME_ATTRIBUTE;
    public static final String SERVICE_JAVACLASS_ATTRIBUTE = "JavaClass";
    public static final String CONFIGURATION_DATA_ELEMENT = "ConfigurationData";
    public static final String TRAVEL_ROUTE_ELEMENT = "TravelRoute";
    public static final String START_LOCATION_ATTRIBUTE = "StartLocation";
    public static final String END_LOCATION_ATTRIBUTE = "EndLocation";
    public static final String TRAVEL_DURATION_ATTRIBUTE = "TravelDuration";
    public static final String ADVANCE_WARNING_DURATION_ATTRIBUTE = "AdvanceWarningDuration";
    
    public static final String EQUALS_RELATION_ELEMENT = "EqualsRelation";
    public static final String POSITION_ATTRIBUTE = "Position";
    public static final String TASK_LOCAL_VARIABLE_ID_ELEMENT = "TaskLocalVariableId";
    public static final String CONDITION_ID_ATTRIBUTE = "ConditionId";
    public static final String ATTRIBUTE_NAME_ATTRIBUTE = "AttributeName";

    public SimpleXmlSerializer() {}

    /***************************************************************************
     * Fragment
     **************************************************************************/
    
    /**
     * Serializes the given {@code fragment} into an XML Element.
     * 
     * @param fragment  the {@code Fragment} to marshal as XML
     * 
     * @return the serialized XML Element that represents the given {@code fragment}
     */
    public Element serializeFragment(Fragment fragment) {
        Require.neqNull(fragment, "fragment");

        Element fragmentElement = new Element(FRAGMENT_ELEMENT);
        for (Task task : fragment.getTasks()) {
            Element taskElement = serializeTask(task);
            fragmentElement.addContent(taskElement);
        }
        return fragmentElement;
    }

    /**
     * Deserializes the given {@code fragmentElement} into a {@code Fragment}.
     * 
     * @param fragmentElement  the XML Element to unmarshal as a {@code Fragment}
     * 
     * @return the deserialized {@code Fragment} object that represents the given {@code fragmentElement}
     * 
     * @throws XmlDeserializationException  if the given {@code fragmentElement} is invalid
     */
    public Fragment deserializeFragment(Element fragmentElement) 
    throws XmlDeserializationException {
        Require.neqNull(fragmentElement, "fragmentElement");

        // Sanity check
        if (!FRAGMENT_ELEMENT.equals(fragmentElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + FRAGMENT_ELEMENT + "\" element, but got \"" + fragmentElement.getName() + "\" element.");
        }

        // Iterate over child elements, only Task elements are allowed.
        Set<Task> tasks = new LinkedHashSet<Task>();
        for (Element childElement : fragmentElement.getChildren()) {
            if (!TASK_ELEMENT.equals(childElement.getName())) {
                throw new XmlDeserializationException("Unknown child element \"" + childElement.getName() + "\" in \"" + FRAGMENT_ELEMENT + "\" element.");
            }

            // Construct a Task object from the deserialized element and add it to the set
            Task task = deserializeTask(childElement);
            boolean bWasInSet = !tasks.add(task);
            if (bWasInSet) {
                throw new XmlDeserializationException("Duplicate task \"" + task.toString() + "\" in \"" + FRAGMENT_ELEMENT + "\" element.");
            }
        }

        return new FragmentImpl(tasks);
    }

    /***************************************************************************
     * Task
     **************************************************************************/
    
    /**
     * Serializes the given {@code task} into an XML Element.
     * 
     * @param task  the {@code Task} to marshal as XML
     * 
     * @return the serialized XML Element that represents the given {@code task}
     */
    public Element serializeTask(Task task) {
        Require.neqNull(task, "task");

        Element taskElement = new Element(TASK_ELEMENT);

        // Serialize contract conditions. Only a singular contract is allowed, but
        // wrap the one serialized condition in a parent "Contract" element.
        Element contractElement = new Element(CONTRACT_ELEMENT);
        Element conditionElement = serializeCondition(task.getContract());
        contractElement.addContent(conditionElement);
        taskElement.addContent(contractElement);

        // Serialize preconditions
        Element preconditionElement = new Element(PRECONDITION_ELEMENT);
        for (Condition condition : task.getPreconditions()) {
            conditionElement = serializeCondition(condition);
            preconditionElement.addContent(conditionElement);
        }
        taskElement.addContent(preconditionElement);

        // Serialize postconditions
        Element postconditionElement = new Element(POSTCONDITION_ELEMENT);
        for (Condition condition : task.getPostconditions()) {
            conditionElement = serializeCondition(condition);
            postconditionElement.addContent(conditionElement);
        }
        taskElement.addContent(postconditionElement);

        // Serialize relations
        Element relationElement = new Element(RELATION_ELEMENT);
        for (Relation<TaskLocalVariableId> relation : task.getRelations()) {
            Element childRelationElement = serializeRelation(relation);
            relationElement.addContent(childRelationElement);
        }
        taskElement.addContent(relationElement);

        return taskElement;
    }

    /**
     * Deserializes the given {@code taskElement} into a {@code Task}.
     * 
     * @param taskElement  the XML Element to unmarshal as a {@code Task}
     * 
     * @return the deserialized {@code Task} object that represents the given {@code taskElement}
     * 
     * @throws XmlDeserializationException  if the given {@code taskElement} is invalid
     */
    public Task deserializeTask(Element taskElement) 
    throws XmlDeserializationException {
        Require.neqNull(taskElement, "taskElement");

        // Sanity check
        if (!TASK_ELEMENT.equals(taskElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + TASK_ELEMENT + "\" element, but got \"" + taskElement.getName() + "\" element.");
        }

        Set<Condition> contractConditions    = Collections.emptySet();
        Set<Condition> preconditionConditions  = Collections.emptySet();
        Set<Condition> postconditionConditions = Collections.emptySet();
        Set<Relation<TaskLocalVariableId>> relations = Collections.emptySet();
        for (Element childElement : taskElement.getChildren()) {
            if (PRECONDITION_ELEMENT.equals(childElement.getName())) {
                preconditionConditions = deserializeConditionSet(childElement);
            } else if (POSTCONDITION_ELEMENT.equals(childElement.getName())) {
                postconditionConditions = deserializeConditionSet(childElement);
            } else if (CONTRACT_ELEMENT.equals(childElement.getName())) {
                contractConditions = deserializeConditionSet(childElement);
            } else if (RELATION_ELEMENT.equals(childElement.getName())) {
                relations = deserializeRelationSet(childElement);
            } else {
                throw new XmlDeserializationException("Unknown child element \"" + childElement.getName() + "\" in \"" + TASK_ELEMENT + "\" element.");
            }
        }

        // Verify that there is exactly one contract condition.
        if (contractConditions.isEmpty()) {
            throw new XmlDeserializationException("No contract condition specified.");
        } else if (contractConditions.size() > 1) {
            throw new XmlDeserializationException("Too many (got " + contractConditions.size() + ", expected 1) contract conditions specified.");
        }

        // Verify that at least one precondition and postcondition were specified.
        if (preconditionConditions.isEmpty()) {
            throw new XmlDeserializationException("No precondition conditions specified.");
        }
        if (postconditionConditions.isEmpty()) {
            throw new XmlDeserializationException("No postcondition conditions specified.");
        }

        return new TaskImpl(contractConditions.iterator().next(), preconditionConditions, postconditionConditions, relations);
    }

    /**
     * Deserializes the given {@code element} into a {@code Set} of
     * {@link Relation}s.
     * 
     * @param element  the XML Element to unmarshal as a {@code Set} of {@link Relation}s
     * 
     * @return the {@code Set} of {@link Relation}s corresponding to the given
     *         {@code element}
     * 
     * @throws XmlDeserializationException  if the given {@code element} is invalid 
     */
    public Set<Relation<TaskLocalVariableId>> deserializeRelationSet(Element element) 
    throws XmlDeserializationException {
        Set<Relation<TaskLocalVariableId>> relations = new LinkedHashSet<Relation<TaskLocalVariableId>>();
        for (Element childElement : element.getChildren()) {
            Relation<TaskLocalVariableId> relation = deserializeRelation(childElement, element.getName());
            relations.add(relation);
        }
        return relations;
    }

    /**
     * Deserializes the given {@code element} into a {@code Set} of
     * {@link Condition}s.
     * 
     * @param element  the XML Element to unmarshal as a {@code Set} of {@link Condition}s
     * 
     * @return the {@code Set} of {@link Condition}s corresponding to the given
     *         {@code element}
     * 
     * @throws XmlDeserializationException  if the given {@code element} is invalid 
     */
    public Set<Condition> deserializeConditionSet(Element element) 
    throws XmlDeserializationException {
        Require.neqNull(element, "element");

        Set<Condition> conditions = new LinkedHashSet<Condition>();
        for (Element childElement : element.getChildren()) {
            if (CONDITION_ELEMENT.equals(childElement.getName())) {
                Condition condition = deserializeCondition(childElement);
                conditions.add(condition);
            } else {
                throw new XmlDeserializationException("Unknown child element \"" + childElement.getName() + "\" in \"" + element.getName() + "\" element.");
            }
        }

        return conditions;
    }

    /***************************************************************************
     * Relation
     **************************************************************************/
    
    /**
     * Serializes the given {@code relation} into an XML Element.
     * 
     * @param relation  the {@code Relation} to marshal as XML
     * 
     * @return the serialized XML Element that represents the given {@code relation}
     */
    public Element serializeRelation(Relation<TaskLocalVariableId> relation) {
        if (relation instanceof EqualsRelation<?>) {
            @SuppressWarnings("unchecked")  // Cast will not throw {@code ClassCastException}
            EqualsRelation<TaskLocalVariableId> equalsRelation = (EqualsRelation<TaskLocalVariableId>)relation;
            return serializeEqualsRelation(equalsRelation);
        } else {
            throw Assert.valueNeverOccurs(relation, "relation");
        }
    }

    /**
     * Deserializes the given {@code element} into a {@code Relation}.
     * 
     * @param element        the XML Element to unmarshal as a {@code Relation}
     * @param parentElement  the parent element (used only for error messages)
     * 
     * @return the deserialized {@code Relation} object that represents the 
     *         given {@code element}
     * 
     * @throws XmlDeserializationException  if the given {@code element} is invalid
     */
    public Relation<TaskLocalVariableId> deserializeRelation(Element element, 
                                                             String parentElement) 
    throws XmlDeserializationException {
        if (EQUALS_RELATION_ELEMENT.equals(element.getName())) {
            return deserializeEqualsRelation(element);
        } else {
            throw new XmlDeserializationException("Unknown child element \"" + element.getName() + "\" in \"" + parentElement + "\" element.");
        }
    }

    /**
     * Serializes the given {@code equalsRelation} into an XML Element.
     * 
     * @param equalsRelation  the {@code Relation} to marshal as XML, cannot be {@code null}
     * 
     * @return the serialized XML Element that represents the given {@code equalsRelation}
     */
    public Element serializeEqualsRelation(EqualsRelation<TaskLocalVariableId> equalsRelation) {
        Element equalsRelationElement = new Element(EQUALS_RELATION_ELEMENT);
        for (TaskLocalVariableId taskLocalVariableId : equalsRelation.getVariableIds()) {
            Element childElement = serializeTaskLocalVariableId(taskLocalVariableId);
            equalsRelationElement.addContent(childElement);
        }
        return equalsRelationElement;
    }

    /**
     * Deserializes the given {@code element} into an {@code EqualsRelation}.
     * 
     * @param element  the XML Element to unmarshal as a {@code EqualsRelation}
     * 
     * @return the deserialized {@code EqualsRelation} object that represents 
     *         the given {@code element}
     * 
     * @throws XmlDeserializationException  if the given {@code element} is invalid
     */
    public EqualsRelation<TaskLocalVariableId> deserializeEqualsRelation(Element element) 
    throws XmlDeserializationException {
        List<TaskLocalVariableId> taskLocalVariableIds = new LinkedList<TaskLocalVariableId>();
        for (Element childElement : element.getChildren()) {
            TaskLocalVariableId taskLocalVariableId = deserializeTaskLocalVariableId(childElement);
            taskLocalVariableIds.add(taskLocalVariableId);
        }

        try {
            return new EqualsRelation<TaskLocalVariableId>(taskLocalVariableIds);
        } catch (RequirementFailure e) {
            throw new XmlDeserializationException("Invalid \"" + EQUALS_RELATION_ELEMENT + "\" element.", e);
        }
    }

    /***************************************************************************
     * TaskLocalVariableId
     **************************************************************************/
    
    /**
     * Serializes the given {@code taskLocalVariableId} into an XML Element.
     * 
     * @param taskLocalVariableId  the {@code TaskLocalVariableId} to marshal as XML, cannot be {@code null}
     * 
     * @return the serialized XML Element that represents the given {@code taskLocalVariableId}
     */
    public Element serializeTaskLocalVariableId(TaskLocalVariableId taskLocalVariableId) {
        Element taskLocalVariableIdElement = new Element(TASK_LOCAL_VARIABLE_ID_ELEMENT);
        taskLocalVariableIdElement.setAttribute(POSITION_ATTRIBUTE, taskLocalVariableId.getPosition().toString());
        taskLocalVariableIdElement.setAttribute(CONDITION_ID_ATTRIBUTE, Integer.toString(taskLocalVariableId.getConditionId()));
        taskLocalVariableIdElement.setAttribute(ATTRIBUTE_NAME_ATTRIBUTE, taskLocalVariableId.getAttributeName());
        return taskLocalVariableIdElement;
    }

    /**
     * Deserializes the given {@code element} into an {@code TaskLocalVariableId}.
     * 
     * @param element  the XML Element to unmarshal as a {@code TaskLocalVariableId}
     * 
     * @return the deserialized {@code TaskLocalVariableId} object that represents 
     *         the given {@code element}
     * 
     * @throws XmlDeserializationException  if the given {@code element} is invalid
     */
    public TaskLocalVariableId deserializeTaskLocalVariableId(Element element) 
    throws XmlDeserializationException {
        // Sanity check
        if (!TASK_LOCAL_VARIABLE_ID_ELEMENT.equals(element.getName())) {
            throw new XmlDeserializationException("Expected \"" + TASK_LOCAL_VARIABLE_ID_ELEMENT + "\" element, but got \"" + element.getName() + "\" element.");
        }

        // Parse required attributes
        String sPosition = element.getAttributeValue(POSITION_ATTRIBUTE);
        if (null == sPosition || 0 == sPosition.length()) {
            throw new XmlDeserializationException("Missing \"" + POSITION_ATTRIBUTE + "\" attribute for \"" + TASK_LOCAL_VARIABLE_ID_ELEMENT + "\" element.");
        }
        TaskLocalVariableId.Position position;
        try {
            position = TaskLocalVariableId.Position.valueOf(sPosition);
        } catch (IllegalArgumentException e) {
            throw new XmlDeserializationException("Unknown value \"" + sPosition + "\" for \"" + POSITION_ATTRIBUTE + "\" attribute for \"" + TASK_LOCAL_VARIABLE_ID_ELEMENT + "\" element.", e);
        }

        String sConditionId = element.getAttributeValue(CONDITION_ID_ATTRIBUTE);
        if (null == sConditionId || 0 == sConditionId.length()) {
            throw new XmlDeserializationException("Missing \"" + CONDITION_ID_ATTRIBUTE + "\" attribute for \"" + TASK_LOCAL_VARIABLE_ID_ELEMENT + "\" element.");
        }
        int conditionId;
        try {
            conditionId = Integer.parseInt(sConditionId);
        } catch (NumberFormatException e) {
            throw new XmlDeserializationException("Unknown value \"" + sConditionId + "\" for \"" + CONDITION_ID_ATTRIBUTE + "\" attribute for \"" + TASK_LOCAL_VARIABLE_ID_ELEMENT + "\" element.", e);
        }

        String sAttributeName = element.getAttributeValue(ATTRIBUTE_NAME_ATTRIBUTE);
        if (null == sAttributeName || 0 == sAttributeName.length()) {
            throw new XmlDeserializationException("Missing \"" + ATTRIBUTE_NAME_ATTRIBUTE + "\" attribute for \"" + TASK_LOCAL_VARIABLE_ID_ELEMENT + "\" element.");
        }

        return new TaskLocalVariableId(position, conditionId, sAttributeName);
    }

    /***************************************************************************
     * Condition
     **************************************************************************/
    
    /**
     * Serializes the given {@code condition} into an XML Element.
     * 
     * @param condition  the {@code Condition} to marshal as XML, cannot be {@code null}
     * 
     * @return the serialized XML Element that represents the given {@code condition}
     */
    public Element serializeCondition(Condition condition) {
        Require.neqNull(condition, "condition");

        Element conditionElement = new Element(CONDITION_ELEMENT);
        for (Attribute attribute : condition) {
            Element childElement = serializeAttribute(attribute);
            conditionElement.addContent(childElement);
        }

        return conditionElement;
    }

    /**
     * Deserializes the given {@code conditionElement} into a {@code Condition}.
     * 
     * @param conditionElement  the XML Element to unmarshal as a {@code Condition}, cannot be {@code null}
     * 
     * @return the deserialized {@code Condition} object that represents the 
     *         given {@code conditionElement}
     * 
     * @throws XmlDeserializationException  if the given {@code conditionElement} is invalid
     */
    public Condition deserializeCondition(Element conditionElement) 
    throws XmlDeserializationException {
        Require.neqNull(conditionElement, "conditionElement");

        // Sanity check
        if (!CONDITION_ELEMENT.equals(conditionElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + CONDITION_ELEMENT + "\" element, but got \"" + conditionElement.getName() + "\" element.");
        }

        // Iterate over child Attributes
        Set<Attribute> attributes = new LinkedHashSet<Attribute>();
        for (Element childElement : conditionElement.getChildren()) {
            if (ATTRIBUTE_ELEMENT.equals(childElement.getName())) {
                Attribute attribute = deserializeAttribute(childElement);
                attributes.add(attribute);
            } else {
                throw new XmlDeserializationException("Unknown child element \"" + childElement.getName() + "\" in \"" + CONDITION_ELEMENT + "\" element.");
            }
        }

        return new ConditionImpl(attributes);
    }

    /***************************************************************************
     * Attribute
     **************************************************************************/
     
    /**
     * Serializes the given {@code attribute} into an XML Element.
     * 
     * @param attribute  the {@code Attribute} to marshal as XML, cannot be {@code null}
     * 
     * @return the serialized XML Element that represents the given {@code attribute}
     */
    public Element serializeAttribute(Attribute attribute) {
        Require.neqNull(attribute, "attribute");

        Element attributeElement = new Element(ATTRIBUTE_ELEMENT);
        attributeElement.setAttribute(NAME_ATTRIBUTE, attribute.getName());
        serializeValueSet(attribute.getValueSet(), attributeElement);

        return attributeElement;
    }

    /**
     * Deserializes the given {@code attributeElement} into an {@code Attribute}.
     * 
     * @param attributeElement  the XML Element to unmarshal as an {@code Attribute}, cannot be {@code null}
     * 
     * @return the deserialized {@code Attribute} object that represents the 
     *         given {@code attributeElement}
     * 
     * @throws XmlDeserializationException  if the given {@code attributeElement} is invalid
     */
    public Attribute deserializeAttribute(Element attributeElement)
    throws XmlDeserializationException {
        Require.neqNull(attributeElement, "attributeElement");

        // Sanity check
        if (!ATTRIBUTE_ELEMENT.equals(attributeElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + ATTRIBUTE_ELEMENT + "\" element, but got \"" + attributeElement.getName() + "\" element.");
        }

        // Deserialize the required singular "Name" attribute
        String sName = attributeElement.getAttributeValue(NAME_ATTRIBUTE);
        if (null == sName || 0 == sName.length()) {
            throw new XmlDeserializationException("Missing \"" + NAME_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element.");
        }

        // Deserialize the ValueSet
        ValueSet valueSet = deserializeValueSet(attributeElement);

        return new AttributeImpl(sName, valueSet);
    }

    /***************************************************************************
     * ValueSet
     **************************************************************************/
    
    /**
     * Serializes the given {@code valueSet} into the given XML Element.
     * 
     * @param valueSet          the {@code ValueSet} to marshal as XML, cannot be {@code null}
     * @param attributeElement  the XML Element to which the {@code ValueSet} is written,
     *                          cannot be {@code null}
     */
    public void serializeValueSet(ValueSet valueSet, Element attributeElement) {
        Require.neqNull(valueSet, "valueSet");

        // The type information
        Type type = valueSet.getType();
        attributeElement.setAttribute(TYPE_ATTRIBUTE, ((TypeImpl)type).getJavaClass().getName());

        attributeElement.setAttribute(VALUE_SET_CLASS_ATTRIBUTE, valueSet.getClass().getName());

        // Add value children
        if (valueSet instanceof ValueSetImpl) {
            ValueSetImpl valueSetImpl = (ValueSetImpl)valueSet;
            Collection<Object> values = valueSetImpl.values();

            for (Object value : values) {
                Element valueElement = new Element(VALUE_ELEMENT);
                valueElement.setText(value.toString());
                attributeElement.addContent(valueElement);
            }
        } else {
            Require.valueNeverOccurs(valueSet.getClass(), "valueSet.getClass()");
        }
    }

    /**
     * Deserializes the given {@code attributeElement} into an {@code ValueSet}.
     * 
     * @param attributeElement  the XML Element to unmarshal as an {@code ValueSet}, cannot be {@code null}
     * 
     * @return the deserialized {@code ValueSet} object that represents the 
     *         given {@code attributeElement}
     * 
     * @throws XmlDeserializationException  if the given {@code attributeElement} is invalid
     */
    public ValueSet deserializeValueSet(Element attributeElement)
    throws XmlDeserializationException {
        Require.neqNull(attributeElement, "attributeElement");

        // Sanity check
        if (!ATTRIBUTE_ELEMENT.equals(attributeElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + ATTRIBUTE_ELEMENT + "\" element, but got \"" + attributeElement.getName() + "\" element.");
        }

        // Deserialize the required singular "Type" attribute
        String sJavaClass = attributeElement.getAttributeValue(TYPE_ATTRIBUTE);
        if (null == sJavaClass || 0 == sJavaClass.length()) {
            throw new XmlDeserializationException("Missing \"" + TYPE_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element.");
        }
        Class<?> javaClass;
        try {
            javaClass = Class.forName(sJavaClass);
        } catch (ClassNotFoundException e) {
            throw new XmlDeserializationException("Unknown class \"" + sJavaClass + "\" for \"" + TYPE_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element.", e);
        }

        // Reflexively invoke the static "valueOf(String)" method from the class.
        Type type;
        StringTranslator stringTranslator;
        if (((TypeImpl)Types.STRING).getJavaClass().equals(javaClass)) {
            type = Types.STRING;
            stringTranslator = new StringTranslator() {
                @Override
                public String valueOf(String sValue) {
                    return sValue;
                }
            };
        } else if (((TypeImpl)Types.INTEGER).getJavaClass().equals(javaClass)) {
            type = Types.INTEGER;
            stringTranslator = new StringTranslator() {
                @Override
                public Integer valueOf(String sValue) throws XmlDeserializationException {
                    try {
                        return Integer.valueOf(sValue);
                    } catch (NumberFormatException e) {
                        throw new XmlDeserializationException("Unacceptable value \"" + sValue + "\" for \"" + VALUE_ELEMENT + "\" element.", e);
                    }
                }
            };
        } else if (((TypeImpl)Types.BOOLEAN).getJavaClass().equals(javaClass)) {
            type = Types.BOOLEAN;
            stringTranslator = new StringTranslator() {
                @Override
                public Boolean valueOf(String sValue) {
                    return Boolean.valueOf(sValue);
                }
            };
        } else {
            final Method valueOfMethod;
            try {
                valueOfMethod = javaClass.getMethod("valueOf", String.class);
            } catch (NoSuchMethodException e) {
                throw new XmlDeserializationException("Unacceptable class \"" + sJavaClass + "\" for \"" + TYPE_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element.", e);
            }
            if (!Modifier.isStatic(valueOfMethod.getModifiers())) {
                throw new XmlDeserializationException("Unacceptable class \"" + sJavaClass + "\" for \"" + TYPE_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element. " +
                                                      "(Method valueOf is not static.)");
            }
            if (!valueOfMethod.getReturnType().isAssignableFrom(javaClass)) {
                throw new XmlDeserializationException("Unacceptable class \"" + sJavaClass + "\" for \"" + TYPE_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element. " +
                                                      "(Method valueOf returns wrong type.)");
            }
            
            type = new TypeImpl(javaClass);
            stringTranslator = new StringTranslator() {
                @Override
                public Object valueOf(String sValue) throws XmlDeserializationException {
                    try {
                        return valueOfMethod.invoke(null, sValue);
                    } catch (IllegalAccessException e) {
                        throw new XmlDeserializationException("Unacceptable value \"" + sValue + "\" for \"" + VALUE_ELEMENT + "\" element.", e);
                    } catch (InvocationTargetException e) {
                        throw new XmlDeserializationException("Unacceptable value \"" + sValue + "\" for \"" + VALUE_ELEMENT + "\" element.", e);
                    }
                }
            };
        }

        // Deserialize the required singular "ValueSetClass" attribute
        String sValueSetClass = attributeElement.getAttributeValue(VALUE_SET_CLASS_ATTRIBUTE);
        if (null != sValueSetClass && 0 != sValueSetClass.length()) {
            if (ValueSetImpl.class.getName().equals(sValueSetClass)) {
                Set<Object> values = new LinkedHashSet<Object>();
                for (Element valueElement : attributeElement.getChildren()) {
                    if (!VALUE_ELEMENT.equals(valueElement.getName())) {
                        throw new XmlDeserializationException("Expected \"" + VALUE_ELEMENT + "\" element, but got \"" + valueElement.getName() + "\" element.");
                    }
                    String sValue = valueElement.getText();
                    values.add(stringTranslator.valueOf(sValue));
                }
                if (values.isEmpty()) {
                    throw new XmlDeserializationException("Empty value set for \"" + ATTRIBUTE_ELEMENT + "\" element.");
                }
                return new ValueSetImpl(type, values);
            }

            throw new XmlDeserializationException("Unknown class \"" + sValueSetClass + "\" for \"" + VALUE_SET_CLASS_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element.");
        } else {
            throw new XmlDeserializationException("Missing \"" + VALUE_SET_CLASS_ATTRIBUTE + "\" attribute for \"" + ATTRIBUTE_ELEMENT + "\" element.");
        }
    }

    /***************************************************************************
     * ServiceDescriptor
     **************************************************************************/
     
    /**
     * Serializes the given {@code serviceDescriptor} into an XML Element.
     * 
     * @param serviceDescriptor   {@code ServiceDescriptor} to marshal as XML,
     *                            cannot be {@code null}
     * 
     * @return the serialized XML Element that represents the given {@code serviceDescriptor}
     */
    public Element serializeServiceDescriptor(ServiceDescriptor serviceDescriptor) {
        Require.neqNull(serviceDescriptor, "serviceDescriptor");

        Element serviceDescriptorElement = new Element(SERVICE_DESCRIPTOR_ELEMENT);
        serviceDescriptorElement.setAttribute(SERVICE_NAME_ATTRIBUTE, serviceDescriptor.getServiceName());
        serviceDescriptorElement.setAttribute(SERVICE_JAVACLASS_ATTRIBUTE, serviceDescriptor.getJavaClass());

        // Add Task child element
        Element taskElement = serializeTask(serviceDescriptor.getTask());
        serviceDescriptorElement.addContent(taskElement);

        // Add ConfigurationData child elements
        if (null != serviceDescriptor.getConfigurationData()) {
            Element configurationDataContentElement = serviceDescriptor.getConfigurationData().clone();
            Element configurationDataElement = new Element(CONFIGURATION_DATA_ELEMENT);
            configurationDataElement.addContent(configurationDataContentElement);
            serviceDescriptorElement.addContent(configurationDataElement);
        }
        
        return serviceDescriptorElement;
    }

    /**
     * Deserializes the given {@code serviceDescriptorElement} into a 
     * {@code ServiceDescriptor}.
     * 
     * @param serviceDescriptorElement  the XML Element to unmarshal as a {@code ServiceDescriptor},
     *                                  cannot be {@code null}
     * 
     * @return the deserialized {@code ServiceDescriptor} object that represents the 
     *         given {@code serviceDescriptorElement}
     * 
     * @throws XmlDeserializationException  if the given {@code serviceDescriptorElement} is invalid
     */
    public ServiceDescriptor deserializeServiceDescriptor(Element serviceDescriptorElement)
    throws XmlDeserializationException {
        Require.neqNull(serviceDescriptorElement, "serviceDescriptorElement");

        // Sanity check
        if (!SERVICE_DESCRIPTOR_ELEMENT.equals(serviceDescriptorElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + SERVICE_DESCRIPTOR_ELEMENT + "\" element, but got \"" + serviceDescriptorElement.getName() + "\" element.");
        }

        // Deserialize the required singular "Name" attribute
        String sName = serviceDescriptorElement.getAttributeValue(SERVICE_NAME_ATTRIBUTE);
        if (null == sName || 0 == sName.length()) {
            throw new XmlDeserializationException("Missing \"" + SERVICE_NAME_ATTRIBUTE + "\" attribute for \"" + SERVICE_DESCRIPTOR_ELEMENT + "\" element.");
        }

        String sJavaClass = serviceDescriptorElement.getAttributeValue(SERVICE_JAVACLASS_ATTRIBUTE);
        if (null == sJavaClass || 0 == sJavaClass.length()) {
            throw new XmlDeserializationException("Missing \"" + SERVICE_JAVACLASS_ATTRIBUTE + "\" attribute for \"" + SERVICE_DESCRIPTOR_ELEMENT + "\" element.");
        }
        
        // Deserialize the Task and ConfigurationData child elements
        Task task = null;
        Element configurationDataElement = null;
        for (Element childElement : serviceDescriptorElement.getChildren()) {
            if (TASK_ELEMENT.equals(childElement.getName())) {
                if (null != task) {
                    throw new XmlDeserializationException("Too many child \"" + TASK_ELEMENT + "\" elements for \"" + SERVICE_DESCRIPTOR_ELEMENT + "\" element.");
                }

                // Deserialize the Task
                task = deserializeTask(childElement);
            } else if (CONFIGURATION_DATA_ELEMENT.equals(childElement.getName())) {
                if (null != configurationDataElement) {
                    throw new XmlDeserializationException("Too many child \"" + CONFIGURATION_DATA_ELEMENT + "\" elements for \"" + SERVICE_DESCRIPTOR_ELEMENT + "\" element.");
                }

                // Take the first child of the {@code ConfigurationData} element as the
                // resulting object.
                if (childElement.getChildren().isEmpty()) {
                    throw new XmlDeserializationException("No child element for \"" + CONFIGURATION_DATA_ELEMENT + "\" element.");
                } else if (childElement.getChildren().size() > 1) {
                    throw new XmlDeserializationException("Too many child elements for \"" + CONFIGURATION_DATA_ELEMENT + "\" element.");
                }

                // Save the first child
                configurationDataElement = childElement.getChildren().get(0);
            } else {
                throw new XmlDeserializationException("Unknown child element \"" + childElement.getName() + "\" in \"" + SERVICE_DESCRIPTOR_ELEMENT + "\" element.");
            }
        }

        // Verify that a task was specified.
        if (null == task) {
            throw new XmlDeserializationException("No task specified.");
        }

        return new ServiceDescriptorImpl(sName, task, sJavaClass, configurationDataElement);
    }

    /***************************************************************************
     * Travel Route
     **************************************************************************/
    
    /**
     * Serializes the given {@code travelRoute} into an XML Element.
     * 
     * @param travelRoute  the {@code TravelRoute} to marshal as XML, cannot be {@code null}
     * 
     * @return the serialized XML Element that represents the given {@code travelRoute}
     */
    public Element serializeTravelRoute(TravelRoute travelRoute) {
        Require.neqNull(travelRoute, "travelRoute");

        Element travelRouteElement = new Element(TRAVEL_ROUTE_ELEMENT);
        travelRouteElement.setAttribute(START_LOCATION_ATTRIBUTE, travelRoute.getStartLocation().getDisplayName());
        travelRouteElement.setAttribute(END_LOCATION_ATTRIBUTE, travelRoute.getEndLocation().getDisplayName());
        travelRouteElement.setAttribute(TRAVEL_DURATION_ATTRIBUTE, Long.toString(travelRoute.getTravelDuration().getValue()));
        travelRouteElement.setAttribute(ADVANCE_WARNING_DURATION_ATTRIBUTE, Long.toString(travelRoute.getAdvanceWarningDuration().getValue()));
        
        return travelRouteElement;
    }

    /**
     * Deserializes the given {@code travelRouteElement} into a 
     * {@code TravelRoute}.
     * 
     * @param travelRouteElement  the XML Element to unmarshal as a {@code TravelRoute}, cannot be {@code null}
     * 
     * @return the deserialized {@code TravelRoute} object that represents the 
     *         given {@code travelRouteElement}
     * 
     * @throws XmlDeserializationException  if the given {@code travelRouteElement} is invalid
     */
    public TravelRoute deserializeTravelRoute(Element travelRouteElement) 
    throws XmlDeserializationException {
        Require.neqNull(travelRouteElement, "travelRouteElement");

        // Sanity check
        if (!TRAVEL_ROUTE_ELEMENT.equals(travelRouteElement.getName())) {
            throw new XmlDeserializationException("Expected \"" + TRAVEL_ROUTE_ELEMENT + "\" element, but got \"" + travelRouteElement.getName() + "\" element.");
        }

        // Parse required attributes
        String sStartLocation = travelRouteElement.getAttributeValue(START_LOCATION_ATTRIBUTE);
        if (null == sStartLocation || 0 == sStartLocation.length()) {
            throw new XmlDeserializationException("Missing \"" + START_LOCATION_ATTRIBUTE + "\" attribute for \"" + TRAVEL_ROUTE_ELEMENT + "\" element.");
        }

        String sEndLocation = travelRouteElement.getAttributeValue(END_LOCATION_ATTRIBUTE);
        if (null == sEndLocation || 0 == sEndLocation.length()) {
            throw new XmlDeserializationException("Missing \"" + END_LOCATION_ATTRIBUTE + "\" attribute for \"" + TRAVEL_ROUTE_ELEMENT + "\" element.");
        }

        String sTravelDuration = travelRouteElement.getAttributeValue(TRAVEL_DURATION_ATTRIBUTE);
        if (null == sTravelDuration || 0 == sTravelDuration.length()) {
            throw new XmlDeserializationException("Missing \"" + TRAVEL_DURATION_ATTRIBUTE+ "\" attribute for \"" + TRAVEL_ROUTE_ELEMENT + "\" element.");
        }
        long nTravelDuration;
        try {
            nTravelDuration = Long.parseLong(sTravelDuration);
        } catch (NumberFormatException e) {
            throw new XmlDeserializationException("Invalid value \"" + sTravelDuration + "\" for \"" + TRAVEL_DURATION_ATTRIBUTE + "\" attribute for \"" + TRAVEL_ROUTE_ELEMENT + "\" element.", e);
        }

        String sAdvanceWarningDuration = travelRouteElement.getAttributeValue(ADVANCE_WARNING_DURATION_ATTRIBUTE);
        if (null == sAdvanceWarningDuration || 0 == sAdvanceWarningDuration.length()) {
            throw new XmlDeserializationException("Missing \"" + ADVANCE_WARNING_DURATION_ATTRIBUTE + "\" attribute for \"" + TRAVEL_ROUTE_ELEMENT + "\" element.");
        }
        long nAdvanceWarningDuration;
        try {
            nAdvanceWarningDuration = Long.parseLong(sAdvanceWarningDuration);
        } catch (NumberFormatException e) {
            throw new XmlDeserializationException("Invalid value \"" + sAdvanceWarningDuration + "\" for \"" + ADVANCE_WARNING_DURATION_ATTRIBUTE + "\" attribute for \"" + TRAVEL_ROUTE_ELEMENT + "\" element.", e);
        }

        return new TravelRouteImpl(new LocationImpl(sStartLocation), new LocationImpl(sEndLocation), new DurationImpl(nTravelDuration), new DurationImpl(nAdvanceWarningDuration));
    }

    /**
     * Converts the text of a {@code Value} element into a value of an
     * attribute's type.
     */
    private interface StringTranslator {
        Object valueOf(String sValue)
        throws XmlDeserializationException;
    }

}
