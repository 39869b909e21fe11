// Stand-in for the host platform's bundle file lookup: finds a file shipped in a plug-in; here the plug-ins' files lie on the class path.
package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;

public class FileLocator {

	/** The URL of the file at this path inside the bundle, or null when there is none. */
	public static URL find(String bundleId, IPath path) {
		return FileLocator.class.getClassLoader().getResource(path.makeRelative().toString());
	}
}
