/*
 * Keyed request that names an operation by an integer type code and carries an optional parameter
 * array. The array is stored and returned as given, so later changes by the caller show through
 * getParameters.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

public class GenericRequest
   extends KeyedMessage
{

   public GenericRequest( long nKey,
                          int nRequestType,
                          /*@Nullable*/
                          Object[] parameters )
   {
      super( nKey );
      m_nRequestType = nRequestType;
      m_parameters = parameters;
   }


   public int getRequestType()
   {
      return m_nRequestType;
   }


   /*@Nullable*/
   public Object[] getParameters()
   {
      return m_parameters;
   }

   private final int m_nRequestType;
   private final /*@Nullable*/Object[] m_parameters;

}
