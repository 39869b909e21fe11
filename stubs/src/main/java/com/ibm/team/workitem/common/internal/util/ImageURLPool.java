// Stand-in for the host platform's ImageURLPool: the URLs of the work item plug-in's shared icons, as bundle resource paths.
package com.ibm.team.workitem.common.internal.util;

public abstract class ImageURLPool {

	/** Overlay drawn on the icon of a work item in a closed state. */
	public static final java.net.URL WORKITEM_COMPLETE_OVR = bundleIcon("icons/ovr16/complete_ovr.gif"); //$NON-NLS-1$

	/** Overlay drawn on the icon of a work item in an in-progress state. */
	public static final java.net.URL WORKITEM_IN_PROGRESS_OVR = bundleIcon("icons/ovr16/inprogress_ovr.gif"); //$NON-NLS-1$

	private static java.net.URL bundleIcon(String path) {
		try {
			return new java.net.URL("file", "", "/com.ibm.team.workitem.common/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
