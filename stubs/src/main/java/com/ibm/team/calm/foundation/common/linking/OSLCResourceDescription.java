// Stand-in for the host platform's OSLCResourceDescription: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.calm.foundation.common.internal.OSLCResource;

import com.ibm.team.calm.foundation.common.IHttpClient;

public abstract class OSLCResourceDescription {
	public enum PickerType {
		SELECTION, CREATION
	}
	public static class ServiceDocument {
		public java.util.List<PickerDescription> getPickerDescriptions(PickerType type, CALMLinkTypeInformation link) {
			return new java.util.ArrayList<PickerDescription>();
		}
	}

	public static class ResourceVersion extends com.ibm.team.calm.foundation.common.oslc.Version {
		public ResourceVersion(String identifier) {
			super(identifier);
		}
	}

	public static final String ID_CM_CHANGE_REQUEST = "oslc.cm.changeRequest"; //$NON-NLS-1$
	public static final String ID_CM_PLAN = "oslc.cm.plan"; //$NON-NLS-1$

	/** The resource at the URL, read with the client; null where it can't be had (no remote OSLC providers here). */
	public OSLCResource loadResource(String url, IProgressMonitor monitor, IHttpClient httpClient) {
		return null;
	}

	/** Whether a picker of the type is described; no remote OSLC providers here. */
	public boolean hasPickerServiceDescription(PickerType type) {
		return false;
	}

	/** The service document at the location, read through the HTTP client: the stand-in reads none. */
	public ServiceDocument loadServiceDocument(String location, IHttpClient httpClient) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new ServiceDocument();
	}
}
