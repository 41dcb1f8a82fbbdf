/*
 * Turns the configuration XML passed in under the configuration-data key into the service's
 * outputs. Each "Output" child element becomes one map entry: the key is a ParameterNameImpl built
 * from its integer Id attribute, and the value is its Value attribute string.
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ParameterName;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ParameterNameImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class SimpleServiceImpl implements SimpleService {

    @SuppressWarnings({"OverlyNestedMethod"})
    public Map<Object, Object> invoke(Map<Object, Object> arguments) {
        // Logging happens only when the caller supplies a value under this key. That value is cast
        // to a log4j Logger, so any other type there throws ClassCastException.
        if (arguments.containsKey("SeriviceManager.Parameters.LOGGER")) {
            Logger logger = (Logger) arguments.get("SeriviceManager.Parameters.LOGGER");
            logger.debug("SimpleServiceImpl: Invoked with argument keys " + arguments.keySet() + ".");
        }

        // The LinkedHashMap keeps outputs in the order the Output elements appear. With no
        // configuration data the map is returned empty.
        LinkedHashMap<Object, Object> outputParametersMap = new LinkedHashMap<Object, Object>();
        Element configurationData = (Element) arguments.get("SeriviceManager.Parameters.CONFIGURATION_DATA");
        if (configurationData != null) {
            for (Element childElement : configurationData.getChildren()) {
                if (!"Output".equals(childElement.getName())) {
                    continue;
                }

                Assert.neqNull(childElement.getAttribute("Id"), "childElement.getAttribute(ID_ATTRIBUTE)");
                Assert.neqNull(childElement.getAttribute("Value"), "childElement.getAttribute(VALUE_ATTRIBUTE)");
                // An Id of "2" yields parameter 2. A non-numeric Id makes parseInt throw
                // NumberFormatException.
                ParameterName parameterName = new ParameterNameImpl(Integer.parseInt(childElement.getAttributeValue("Id")));
                outputParametersMap.put(parameterName, childElement.getAttributeValue("Value"));
            }
        }
        return outputParametersMap;
    }
}
