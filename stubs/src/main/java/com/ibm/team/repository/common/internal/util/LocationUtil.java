// Stand-in for the host platform's LocationUtil: URL-encodes location parts and answers an item's named identifier.
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItem;

public abstract class LocationUtil {

	/** The text encoded for use in a URL (UTF-8, spaces as %20). */
	public static String encode(String text) throws java.io.UnsupportedEncodingException {
		return java.net.URLEncoder.encode(text, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The identifier that names the item in a location: a work item's id number; null for other items. */
	public static Object namedIdentifierPropValue(IItem item) {
		return item instanceof com.ibm.team.workitem.common.model.IWorkItem ? Integer.valueOf(((com.ibm.team.workitem.common.model.IWorkItem) item).getId()) : null;
	}
}
