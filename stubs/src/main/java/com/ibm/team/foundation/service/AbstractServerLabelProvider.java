// Stand-in for the host platform's AbstractServerLabelProvider: base of the label providers, a service that gives texts and image URLs for elements.
package com.ibm.team.foundation.service;

public abstract class AbstractServerLabelProvider extends com.ibm.team.repository.service.AbstractService {

	/** The URL at which the host serves a resource of a bundle: under the repository URL, by bundle id and path. */
	protected java.net.URL getBundleResourceUrl(String bundleId, String path) {
		try {
			return new java.net.URL(getRequestRepositoryURL() + bundleId + '/' + path);
		} catch (java.net.MalformedURLException e) {
			return null;
		}
	}
}
