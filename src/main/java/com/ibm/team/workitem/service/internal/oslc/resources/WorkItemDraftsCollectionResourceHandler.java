/*
 * Builds the draft collection resource for a request context, giving it the internal work item
 * server, the first client locale and this service as its helper for related services.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.Locale;

/**
 * Work item draft collection resource handler.
 */
public class WorkItemDraftsCollectionResourceHandler extends AbstractService
    implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext context) {
        // The cast to WorkItemServer is needed because the draft resources take the internal
        // class, not the IWorkItemServer interface.
        WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(this,
                IWorkItemServer.class);
        // Only the first client locale is used; by the Enumeration contract, nextElement throws
        // NoSuchElementException if none is present.
        return new WorkItemDraftCollectionResource(context, (Locale) getClientLocales().nextElement(),
                workItemServer, this);
    }

    /**
     * No value maps to a draft collection, so lookups by type and value never get one here.
     */
    @Override
    public IResource getResourceFor(String type, Object value) {
        // No work item draft collections for values.
        return null;
    }

}
