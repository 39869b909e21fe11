// Stand-in for the host platform's AbstractServerLabelProvider: base of the label providers, a service that gives texts and image URLs for elements (the host joins it to IFoundationServerService's label provider for the element types its serviceProvider names).
package com.ibm.team.foundation.service;

public abstract class AbstractServerLabelProvider extends com.ibm.team.repository.service.AbstractService implements IServerLabelProvider {

	/** The URL at which the host serves a resource of a bundle: under the repository URL, by bundle id and path. */
	protected java.net.URL getBundleResourceUrl(String bundleId, String path) {
		try {
			return new java.net.URL(getRequestRepositoryURL() + bundleId + '/' + path);
		} catch (java.net.MalformedURLException e) {
			return null;
		}
	}

	/** The text of the element in the normal length. */
	public String getText(Object element) {
		try {
			return getText(new ServerLabelProviderContext(1), element);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			return String.valueOf(element);
		}
	}
}
