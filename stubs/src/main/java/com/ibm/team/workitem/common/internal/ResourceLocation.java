// Stand-in for the host platform's ResourceLocation: where the server serves the icons and other resources that the plug-ins name by URI.
package com.ibm.team.workitem.common.internal;

import java.net.URI;
import java.net.URL;

public abstract class ResourceLocation {

	/** Whether the URL is already one of the image content service. */
	public static boolean isImageContentServiceURL(URL url) {
		return url != null && url.getPath().contains("IImageContentService"); //$NON-NLS-1$
	}

	/** The URL under which the server serves a resource: an absolute http(s) URI as it is, anything else as a path under the server URI. */
	public static URL getRemoteResourceURL(URI uri, String serverURI) throws java.net.MalformedURLException {
		if (uri.getScheme() != null && uri.getScheme().startsWith("http")) //$NON-NLS-1$
			return uri.toURL();
		String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new URL(new URL(serverURI.endsWith("/") ? serverURI : serverURI + '/'), path); //$NON-NLS-1$
	}

	/** The path of {@link #getRemoteResourceURL(URI, String)}. */
	public static String getRemoteResourceURLPath(URI uri, String serverURI) throws java.net.MalformedURLException, com.ibm.team.repository.common.TeamRepositoryException {
		return getRemoteResourceURL(uri, serverURI).getPath();
	}
}
