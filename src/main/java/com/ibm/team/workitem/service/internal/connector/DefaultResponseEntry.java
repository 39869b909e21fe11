/*
 * Holds one response row as parallel lists of column identifiers and values, added in order and
 * read by position or identifier.
 */
package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.workitem.api.common.connectors.IResponseEntry;

import java.util.ArrayList;
import java.util.List;

public class DefaultResponseEntry implements IResponseEntry
{

   private List<String> identifiers;
   private List<String> values;
   
   public void addColumn(String identifier, String value)
   {
      // Both lists are created together on the first column, so they stay the same length and
      // positions line up.
      if (identifiers == null)
      {
         identifiers = new ArrayList<String>();
         values = new ArrayList<String>();
      }
      
      identifiers.add(identifier);
      values.add(value);
   }

   public void addColumn(String value)
   {
      addColumn(null, value);
   }

   public int size()
   {
      return (values != null) ? values.size() : 0;
   }
   
   public String getByPosition(int position)
   {
      return values.get(position);
   }
   
   public String getById(String id)
   {
      // Returns the value of the first column with that id; a null id matches columns added
      // without one.
      int index = identifiers.indexOf(id);
      if (index >= 0)
         return values.get(index);
      
      return null;
   }
   
   public String getIdForPosition(int position)
   {
      return identifiers.get(position);
   }

}
