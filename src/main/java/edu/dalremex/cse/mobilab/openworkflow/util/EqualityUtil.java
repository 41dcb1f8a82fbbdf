/*
 * Tests equality where either side may be null; two nulls are equal, otherwise the left object's
 * equals decides.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

public class EqualityUtil
{

    public static boolean nullSafeEquals(Object leftObject, Object rightObject)
    {
        if(leftObject!=null)
            return leftObject.equals(rightObject);
        else
            return rightObject==null;
    }

}
