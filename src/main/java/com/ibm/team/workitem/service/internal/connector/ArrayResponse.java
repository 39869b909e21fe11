/*
 * Walks an array of response entries forward once, returning each in order, then null once
 * exhausted or if the array is null.
 */
package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.workitem.api.common.connectors.IResponse;
import com.ibm.team.workitem.api.common.connectors.IResponseEntry;

public class ArrayResponse implements IResponse
{
   private IResponseEntry[] data = null;
   /**
    * Starts at -1 so the first next() returns element 0.
    */
   private int index = -1;
   
   public ArrayResponse(IResponseEntry[] data)
   {
      this.data = data;
   }

   public boolean hasNext()
   {
      if ((data == null) || (index+1 >= data.length))
         return false;
      
      return true;
   }
   
   public IResponseEntry next()
   {
      if (this.hasNext())
      {
         index++;
         return data[index];
      }
      
      return null;
   }

}
