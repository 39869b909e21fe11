/*
 * Builds WorkItemResource objects for the resource registry, either from a resource context alone
 * or from a work item or work item handle. Each resource is given the work item server library,
 * the first client locale and this handler. getResourceFor returns null for objects of any other
 * type.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.util.Locale;

public class WorkItemResourceHandler extends AbstractService implements IResourceHandler {
	
		private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem"; //$NON-NLS-1$

		public IResource getResource(ResourceContext resourceContext) {
			return getResource(resourceContext, null);
		}
		
		/**
		 * workItem is null when this is reached from the context-only entry point, and the
		 * resource then has only its context to go on.
		 */
		private IResource getResource(ResourceContext resourceContext, IWorkItem workItem) {
			WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
			return new WorkItemResource(
					resourceContext, 
					workItem, 
					(Locale) getClientLocales().nextElement(), 
					workItemServer, 
					this);
		}

		public IResource getResourceFor(String resourceType, Object obj) {
			
			if (obj instanceof IWorkItem) {
				IWorkItem workItem = (IWorkItem) obj;
				// A full work item is passed through to the resource, while a handle only
				// contributes its context.
				ResourceContext resourceContext = ResourceUtils.createItemContext(HANDLER_ID,  workItem);
				return getResource(resourceContext, workItem);
			} else if (obj instanceof IWorkItemHandle) {
				ResourceContext resourceContext = ResourceUtils.createItemContext(HANDLER_ID,  (IWorkItemHandle) obj);
				return getResource(resourceContext);
			}
			// Unsupported objects give null rather than an exception.
			return null;
		}

	}
