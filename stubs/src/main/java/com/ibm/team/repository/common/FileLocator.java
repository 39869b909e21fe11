// Stand-in for the host platform's bundle file lookup: finds a file shipped in a plug-in; here the plug-ins' files lie on the class path:
// the host bundles' (com.ibm.team.rtc.common) in the stand-ins, the work item service's beside them.
package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;

public class FileLocator {

	/** The host bundles whose files the stand-ins ship. */
	private static final java.util.List<String> HOST_BUNDLES = java.util.Collections.singletonList("com.ibm.team.rtc.common"); //$NON-NLS-1$

	/** The plug-in that this project is. */
	private static final String PLUGIN = "com.ibm.team.workitem.service"; //$NON-NLS-1$

	/** The URL of the file at this path inside the bundle, or null when the bundle is unknown or has no such file. */
	public static URL find(String bundleId, IPath path) {
		if (path.isEmpty() || !(PLUGIN.equals(bundleId) || HOST_BUNDLES.contains(bundleId)))
			return null;
		String stubs = FileLocator.class.getProtectionDomain().getCodeSource().getLocation().toString();
		try {
			for (URL url : java.util.Collections.list(FileLocator.class.getClassLoader().getResources(path.makeRelative().toString())))
				if (url.toString().contains(stubs) == HOST_BUNDLES.contains(bundleId))
					return url;
		} catch (java.io.IOException e) {
			// no file
		}
		return null;
	}
}
