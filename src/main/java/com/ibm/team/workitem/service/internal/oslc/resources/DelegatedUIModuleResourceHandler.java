/*
 * Builds a UIModuleResource for each path request, using the work item server library cast to its
 * WorkItemServer implementation, the first of the client's locales and this handler as a service
 * source. getResourceFor always returns null, so objects are never mapped to this resource.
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

public class DelegatedUIModuleResourceHandler extends AbstractService implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext context) {
        WorkItemServer workItemServer= (WorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);

        return new UIModuleResource(context, (Locale) getClientLocales().nextElement(), workItemServer, this);
    }

    @Override
    public IResource getResourceFor(String regType, Object object) {
        return null;
    }
}
