package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.api.common.connectors.IDataConnector;

import org.eclipse.core.runtime.IConfigurationElement;

public class DataConnectorRegistry extends ExtensionRegistryReader<ConnectorElementDescriptor> 
{
   // Member variables
   private static final String EXTERNAL_DATA_CONNECTOR_EXTENSION_POINT = "dataConnector"; //$NON-NLS-1$
   
   // Singleton
   private static DataConnectorRegistry fgInstance = null;

   
   /**
    * Hide the default constructor so this class cannot be instantiated.
    */
   private DataConnectorRegistry() 
   {
      super("com.ibm.team.workitem.service", EXTERNAL_DATA_CONNECTOR_EXTENSION_POINT); //$NON-NLS-1$
   }

   /**
    * Get the singleton DataConnectorRegistry.
    * 
    * @return the singleton DataConnectorRegistry.
    */
   public synchronized static DataConnectorRegistry getInstance() 
   {
      // Creation and start happen together under the class lock, so callers never see an instance
      // that has not been started.
      if (fgInstance == null) 
      {
         fgInstance = new DataConnectorRegistry();
         fgInstance.start();
      }
      return fgInstance;
   }
   
   /**
    * Get the IDataConnector with the given id, or null if one cannot be found. The implementation is started.
    * 
    * @param id the id of the data connector
    * @return the IDataConnector with the given id, or null if one cannot be found
    */
   public IDataConnector getConnector(String id)
   {
      IDataConnector connector = null;
      if (id != null) 
      {
         // Returns the first descriptor whose id matches; later duplicates with the same id are
         // never reached.
         for (ConnectorElementDescriptor descriptor : getDescriptors()) 
         {
            if (descriptor.getId().equals(id)) 
            {
               connector = descriptor.getImplementation();
               break;
            }
         }
      }
      
      return connector;
   }
   
   @Override
   protected ConnectorElementDescriptor handleExtensionAdded(IConfigurationElement extension) throws Exception 
   {
      // Each descriptor is started as soon as its extension is added, which is why getConnector
      // can hand out implementations without starting them.
      ConnectorElementDescriptor eed = new ConnectorElementDescriptor(extension);
      eed.start();
      return eed;
   }
   
   @Override
   protected void handleExtensionRemoved(IConfigurationElement element, ConnectorElementDescriptor descriptor) throws Exception 
   {
      // Stopping on removal keeps start and stop paired for each descriptor.
      descriptor.stop();
   }
}
