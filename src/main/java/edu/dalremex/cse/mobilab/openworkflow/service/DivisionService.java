/*
 * Divides the Integer stored under "dividend" by the one under "divisor" and returns a new map
 * holding "quotient" and "remainder".
 */
package edu.dalremex.cse.mobilab.openworkflow.service;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;

import java.util.Map;

public class DivisionService implements SimpleService
{
    public static final String DIVIDEND = "dividend";
    public static final String DIVISOR = "divisor";
    public static final String QUOTIENT = "quotient";
    public static final String REMAINDER = "remainder";

    public Map<Object, Object> invoke(Map<Object, Object> arguments)
    {
        Integer dividend = (Integer) arguments.get(DIVIDEND);
        Integer divisor = (Integer) arguments.get(DIVISOR);

        // Java int division truncates toward zero, so -7 and 2 give quotient -3 and remainder -1.
        int quotient = dividend / divisor;
        int remainder = dividend % divisor;

        return CollectionUtil.mapFromArray(Object.class, Object.class, QUOTIENT, quotient, REMAINDER, remainder);
    }
}
