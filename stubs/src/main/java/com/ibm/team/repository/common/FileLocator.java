// Stand-in for the host platform's bundle file lookup: finds a file shipped in a plug-in; here the plug-ins' files lie on the class path:
// a library bundle's in its jar (named by its manifest's Bundle-SymbolicName), the host bundles' (com.ibm.team.rtc.common) in the
// stand-ins, the work item service's in the project's own classes.
package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;

public class FileLocator {

	/** The host bundles whose files the stand-ins ship. */
	private static final java.util.List<String> HOST_BUNDLES = java.util.Collections.singletonList("com.ibm.team.rtc.common"); //$NON-NLS-1$

	/** The plug-in that this project is. */
	private static final String PLUGIN = "com.ibm.team.workitem.service"; //$NON-NLS-1$

	/** The URL of the file at this path inside the bundle, or null when the bundle has no such file (or the path is empty). */
	public static URL find(String bundleId, IPath path) {
		if (path.isEmpty())
			return null;
		String stubs = FileLocator.class.getProtectionDomain().getCodeSource().getLocation().toString();
		try {
			for (URL url : java.util.Collections.list(FileLocator.class.getClassLoader().getResources(path.makeRelative().toString()))) {
				java.util.jar.Manifest manifest = "jar".equals(url.getProtocol()) ? ((java.net.JarURLConnection) url.openConnection()).getManifest() : null; //$NON-NLS-1$
				String library = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
				if (url.toString().contains(stubs) ? HOST_BUNDLES.contains(bundleId) : library != null ? library.split(";")[0].trim().equals(bundleId) : PLUGIN.equals(bundleId)) //$NON-NLS-1$
					return url;
			}
		} catch (java.io.IOException e) {
			// no file
		}
		return null;
	}
}
