/*
 * Describes one dataConnector extension element. The constructor reads its id attribute, and
 * processChild keeps a nested extensionService child as a descriptor for the IDataConnector
 * implementation. start and stop are passed on to that child descriptor, and getImplementation
 * obtains the connector from it, logging and returning null if the registry throws.
 */
package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.api.common.connectors.IDataConnector;

import org.eclipse.core.runtime.IConfigurationElement;

public class ConnectorElementDescriptor extends AbstractElementDescriptor

{
   private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);
   
   private static final String ELEMENT = "dataConnector";  //$NON-NLS-1$

   private static final String EXTERNAL_DATA_CONNECTOR_ID_ATTRIBUTE = "id"; //$NON-NLS-1$

   private String id;
   
   /**
    * Stays null until processChild sees an extensionService child; start, stop and
    * getImplementation all dereference it.
    */
   private IExtensionServiceElementDescriptor<IDataConnector> fExtensionServiceElementDescriptor;

   protected ConnectorElementDescriptor(IConfigurationElement element) 
   {
      super(element, ELEMENT);
      id = element.getAttribute(EXTERNAL_DATA_CONNECTOR_ID_ATTRIBUTE);
   }

   public String getId() 
   {
      return id;
   }

   public IDataConnector getImplementation() 
   {
      try 
      {
         return fExtensionServiceElementDescriptor.getImplementation();
      } 
      catch (TeamServiceRegistryException exception) 
      {
         // The failure is logged rather than rethrown, so callers must handle a null connector.
         LOGGER.error(exception.getMessage(), exception);
      }
      return null;
   }
   
   void start() throws TeamServiceRegistryException 
   {
      fExtensionServiceElementDescriptor.start();
   }

   void stop() throws TeamServiceRegistryException 
   {
      fExtensionServiceElementDescriptor.stop();
   }
   
   @Override
   protected void processChild(IConfigurationElement child) 
   {
      String elementName = child.getName();
      // The match ignores case; any other child goes to the base class handling.
      if (elementName.equalsIgnoreCase("extensionService")) 
      {
         fExtensionServiceElementDescriptor = new ExtensionServiceElementDescriptor(child, IDataConnector.class);
      }
      else 
      {
         super.processChild(child);
      }
   }
   
}
