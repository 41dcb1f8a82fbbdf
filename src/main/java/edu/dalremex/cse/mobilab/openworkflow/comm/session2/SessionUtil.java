package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * Utility functions for working with Java Session classes, methods and
 * parameters.
 * 
 */
public class SessionUtil
{
  /**
   * Validates the method parameters. In particular, checks that the expected
   * number of parameters and their classes are correct. A null parameter is
   * accepted for any expected class.
   * 
   * @param parameters
   *          the method parameters which need to be validated
   * @param parameterTypes
   *          the expected parameter classes; must not be null
   * @exception ProtocolException
   *              if the parameters array is missing, the expected and actual
   *              number of parameters do not match, or any of the parameter
   *              classes are not correct
   */
  public static void validateParameters(Object[] parameters,
      Class[] parameterTypes) throws ProtocolException
  {
    Require.neqNull(parameterTypes, "parameterTypes");

    if (null == parameters)
    {
      throw new ProtocolException("Parameters array is missing.");
    }

    if (parameterTypes.length != parameters.length)
    {
      throw new ProtocolException("Wrong number of parameters (got "
          + parameters.length + ", expected " + parameterTypes.length + ").");
    }

    for (int nIndex = 0; nIndex < parameterTypes.length; nIndex++)
    {
      Class parameterType = parameterTypes[nIndex];
      Require.neqNull(parameterType, "parameterType");

      Object parameter = parameters[nIndex];
      if (null != parameter)
      {
        if (false == parameterType.isAssignableFrom(parameter.getClass()))
        {
          throw new ProtocolException("For parameter " + nIndex + ", got class "
              + parameter.getClass() + " but expected class " + parameterType
              + ".");
        }
      }
    }
  }

  /**
   * Gets a string thumbprint for some parameters. This thumbprint is pretty raw
   * and does basic string representation of parameters.
   * 
   * @param parameters
   *          the parameters
   * @return the thumbprint
   */
  public static String getThumbprint(Object[] parameters)
  {
    Require.neqNull(parameters, "parameters");

    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("[").append(parameters.length).append(":");
    for (int nIndex = 0; nIndex < parameters.length; nIndex++)
    {
      Object parameter = parameters[nIndex];

      if (0 != nIndex)
      {
        stringBuffer.append(",");
      }

      stringBuffer.append(parameter);
    }

    stringBuffer.append("]");
    return stringBuffer.toString();
  }
}
