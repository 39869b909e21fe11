/*
 * Publishes a project area's link to its change management services document under the oslc_cm
 * domain. getLocalProjectLink resolves the area's service provider resource through the registry
 * and forms its public URL with an .xml suffix. It pairs that URL with the resource title in an
 * immutable LocalProjectLink.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.linking.ILocalProjectLink;
import com.ibm.team.calm.foundation.server.internal.ILocalServicesURLProvider;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class CMServicesURLProvider extends AbstractService implements ILocalServicesURLProvider {

	public String getOSLCDomain() {
		return "oslc_cm"; //$NON-NLS-1$
	}

	public ILocalProjectLink getLocalProjectLink(IProjectAreaHandle handle) throws TeamRepositoryException {
		try {
			// The path built for the handle must resolve to a ServiceProviderResource, because the
			// result is cast.
			IPath path = ServiceProviderResource.createPath(handle);
			ServiceProviderResource resource = (ServiceProviderResource)ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
			String repositoryBaseURL = getPublicRepositoryURL();
			// The .xml suffix is appended to the resource URI built on the public repository URL.
			String url = ResourceUtils.getResourceURI(repositoryBaseURL, resource).toString() + ".xml"; //$NON-NLS-1$
			String name = resource.getTitle();
			return new LocalProjectLink(handle, name, url);
		} catch (BadRequestException e) {
			throw new TeamRepositoryException("Problem evaluating service document URL", e); //$NON-NLS-1$
		}
	}

	/**
	 * Immutable holder of the project area handle, its label and its services URL, returned as the
	 * link.
	 */
	private static class LocalProjectLink implements ILocalProjectLink {

		private final String fName;
		private final String fServicesURL;
		private final IProjectAreaHandle fHandle;
		
		public LocalProjectLink(IProjectAreaHandle handle, String name, String servicesURL) {
			this.fHandle = handle;
			this.fName = name;
			this.fServicesURL = servicesURL;
		}

		public String getTargetServicesUrl() {
			return fServicesURL;
		}

		public String getLabel() {
			return fName;
		}

		public IProjectAreaHandle getLocalProjectArea() {
			return fHandle;
		}
		
	}
}
