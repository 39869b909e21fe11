package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Builds a fresh ServiceProviderResource per request from the current configuration values, so
 * configuration changes apply to later requests.
 */
public class ServiceProviderResourceHandler extends AbstractService implements IResourceHandler {

	/**
	 * This configuration parameter represents an <strong>URL</strong> to the service provider details page
	 * of a project area.
	 */
	private static final String CFG_PROJECT_URL = "oslc.cm.project.url"; //$NON-NLS-1$

	/**
	 * This configuration parameter represents an <strong>URL</strong> to the ConsumerRegistry document.
	 */
	private static final String CFG_CONSUMER_REGISTRY = "oslc.cm.consumerRegistry.url"; //$NON-NLS-1$

	/*
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.oslc.ResourceContext)
	 */
	@Override
	public IResource getResource(ResourceContext context) {
		// get configuration properties:
		String projectURL = getStringConfigProperty(CFG_PROJECT_URL);
		// Either property may be unset; ServiceProviderResource only fails on it when the matching
		// URI getter is called.
		String consumerRegistry = getStringConfigProperty(CFG_CONSUMER_REGISTRY);

		// get work-item facade:
		IWorkItemServer itemBuilder = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);

		return new ServiceProviderResource(context, itemBuilder, projectURL, consumerRegistry);
	}

	/*
	 * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResourceFor(java.lang.String, java.lang.Object)
	 */
	@Override
	public IResource getResourceFor(String pathId, Object item) {
		// Service providers are reached only through their path; there is no lookup from an item.
		return null;
	}

}
