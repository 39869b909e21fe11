// Stand-in for the host platform's SecurityHelper: the content type to answer for content that users uploaded.
package com.ibm.team.repository.service.permission;

public abstract class SecurityHelper {

	/**
	 * The content type to answer for content that a user uploaded: a type that a browser would
	 * render as a page or run as script, or none, is answered as plain bytes, others stay as they are.
	 */
	public static String getContentTypeForUntrustedRequest(String contentType) {
		if (contentType == null || contentType.trim().length() == 0)
			return "application/octet-stream"; //$NON-NLS-1$
		String type = contentType.toLowerCase(java.util.Locale.ENGLISH);
		if (type.contains("html") || type.contains("javascript") || type.contains("svg") || type.contains("xml")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return "application/octet-stream"; //$NON-NLS-1$
		return contentType;
	}
}
