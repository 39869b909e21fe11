/*
 * Creates one ServiceDescriptorResource per request context, passing it five URL templates read
 * from this service's configuration properties and the work item server library as its
 * IWorkItemCommon.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class ServiceDescriptorResourceHandler extends AbstractService implements IResourceHandler {

    /**
     * Properties are read on every call rather than stored, so each new resource sees the
     * configuration current at that time.
     */
    public IResource getResource(ResourceContext context) {
        String pickerURL = getStringConfigProperty(CFG_PICKER);
        String creationDialogURL = getStringConfigProperty(CFG_CREATION_DIALOG);
        String projectURL = getStringConfigProperty(CFG_PROJECT_URL);
        String consumerRegistry = getStringConfigProperty(CFG_CONSUMER_REGISTRY);
        String homeURL = getStringConfigProperty(CFG_HOME_URL);
        IWorkItemServer server = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
        return new ServiceDescriptorResource(context, server, pickerURL, creationDialogURL, projectURL, consumerRegistry, homeURL);
    }

    /**
     * Always returns null, so this handler provides no lookup from a type and value to a resource.
     */
    public IResource getResourceFor(String type, Object value) {
        return null;
    }

    /**
     * Configuration keys for the templates passed to the resource in constructor order.
     */
    private static final String CFG_PICKER = "oslc.cm.picker.url"; //$NON-NLS-1$
    private static final String CFG_CREATION_DIALOG = "oslc.cm.creation.url"; //$NON-NLS-1$
    private static final String CFG_PROJECT_URL = "oslc.cm.project.url"; //$NON-NLS-1$
    private static final String CFG_CONSUMER_REGISTRY = "oslc.cm.consumerRegistry.url"; //$NON-NLS-1$
    private static final String CFG_HOME_URL = "oslc.cm.home.url"; //$NON-NLS-1$
}
