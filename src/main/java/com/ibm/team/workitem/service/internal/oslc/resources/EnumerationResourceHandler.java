/*
 * Creates EnumerationResource instances for incoming contexts. It obtains the work item server
 * library and casts it to the WorkItemServer implementation, which is passed as the WorkItemCommon
 * the resource needs. Handles are never mapped: getResourceFor always returns null.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class EnumerationResourceHandler extends AbstractService implements IResourceHandler {
    @Override
    public IResource getResource(ResourceContext context) {
        final WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
        return new EnumerationResource(context, workItemServer);
    }

    @Override
    public IResource getResourceFor(String type, Object value) {
        return null;
    }
}
