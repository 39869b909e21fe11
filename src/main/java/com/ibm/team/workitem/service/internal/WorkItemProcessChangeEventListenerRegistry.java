/*
 * Reads the workItemProcessChangeEventListeners extension point of com.ibm.team.workitem.service
 * and turns each added extension element into a descriptor. Each descriptor holds an extension
 * service for an IWorkItemProcessChangeEventListener. getInstance lazily creates and starts one
 * shared registry. The descriptor's processChild builds and starts the service descriptor from an
 * extensionService child, and getImplementation later resolves the listener from it.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

public class WorkItemProcessChangeEventListenerRegistry extends 
    ExtensionRegistryReader<WorkItemProcessChangeEventListenerRegistry.WorkItemProcessChangeEventListenerDescriptor> {

    private static final String EXTENSION_POINT_ID = "workItemProcessChangeEventListeners"; //$NON-NLS-1$
    
    /**
     * Created on the first getInstance call and returned unchanged on later calls.
     */
    private static WorkItemProcessChangeEventListenerRegistry registry = null;
    
    /**
     * Return the particular registry instance
     * 
     */
    static public WorkItemProcessChangeEventListenerRegistry getInstance() {
        if (registry == null)  {
            registry = new WorkItemProcessChangeEventListenerRegistry();
            // start runs once, when the instance is created, before it is handed out; later calls
            // return the already started instance.
            registry.start();
        }
        return registry;
    }
    
    protected WorkItemProcessChangeEventListenerRegistry() {
        super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
    }

    /**
     * Create a descriptor for an added extension element.
     */
    @Override
    protected WorkItemProcessChangeEventListenerDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        WorkItemProcessChangeEventListenerDescriptor desc = new WorkItemProcessChangeEventListenerDescriptor(element);
        return desc;
    }
        
    /**
     * Non-static inner class, so each descriptor is tied to the registry instance that created it.
     */
    public class WorkItemProcessChangeEventListenerDescriptor extends AbstractElementDescriptor {
        
        /**
         * Set only when an extensionService child is processed.
         */
        private ExtensionServiceElementDescriptor<IWorkItemProcessChangeEventListener> fworkItemProcessChangeEventListener;

        private static final String ELEMENT = "workItemProcessChangeEventListener"; //$NON-NLS-1$
        private static final String SERVICE_ELEMENT = "extensionService"; //$NON-NLS-1$
        
        
        private WorkItemProcessChangeEventListenerDescriptor(IConfigurationElement element) {
            super(element,ELEMENT);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void processChild(IConfigurationElement child) {
            String elementName = child.getName();
            // Create the service descriptor for the extension service element
            if (elementName.equals(SERVICE_ELEMENT)) {
                // If an element has several extensionService children, each one replaces the
                // previous descriptor and only the last is kept.
                fworkItemProcessChangeEventListener = new ExtensionServiceElementDescriptor<IWorkItemProcessChangeEventListener>(child, IWorkItemProcessChangeEventListener.class);

                // A start failure is logged rather than thrown, so processing of this element
                // continues and the descriptor is still created.
                try {
                    fworkItemProcessChangeEventListener.start();
                } catch (TeamServiceRegistryException e) {
                    // Logged through the logger of the ExtensionRegistryReader class, not through
                    // this registry's own class.
                    FoundationLog logger = FoundationLog.getLog(ExtensionRegistryReader.class);
                    logger.error(e.getLocalizedMessage(), e);
                }
                
            }
            else {
                // Any other child element is left to the base descriptor's handling.
                super.processChild(child);
            }
        }
    
        /**
         * Return the listener implementation for this descriptor.
         */
        public IWorkItemProcessChangeEventListener getImplementation() throws TeamRepositoryException
        {
            // Registry errors while resolving the implementation are rethrown as
            // TeamRepositoryException, so callers deal with one checked type.
            try {
                return fworkItemProcessChangeEventListener.getImplementation();
            } catch (TeamServiceRegistryException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }

}
