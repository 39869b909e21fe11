/*
 * Builds a single draft work item resource for a request context, with the internal work item
 * server, the first client locale and this service as helper.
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
 * Work item draft resource handler.
 */
public class WorkItemDraftsResourceHandler extends AbstractService
    implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext context) {
        WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(this,
                IWorkItemServer.class);
        // No work item is passed; WorkItemDraftResource.resolveItem loads the draft by the id
        // parsed from the context path, and only the first client locale is used.
        return new WorkItemDraftResource(context, null, (Locale) getClientLocales().nextElement(),
                workItemServer, this);
    }

    /**
     * Always null, so no draft resource is made from a type and value.
     */
    @Override
    public IResource getResourceFor(String type, Object value) {
        // No work item drafts for values.
        return null;
    }

}
