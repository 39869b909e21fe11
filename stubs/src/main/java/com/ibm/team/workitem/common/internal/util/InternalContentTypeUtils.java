// Stand-in for the host platform's InternalContentTypeUtils: tells the MIME type of a file by its name.
package com.ibm.team.workitem.common.internal.util;

public abstract class InternalContentTypeUtils {

	/** The MIME type of the file name (by its extension); else the default content type's, else application/octet-stream. */
	public static String getMIMEType(String fileName, org.eclipse.core.runtime.content.IContentType defaultType) {
		String type = fileName == null ? null : java.net.URLConnection.guessContentTypeFromName(fileName);
		if (type != null)
			return type;
		return defaultType != null && defaultType.getFileSpecs(org.eclipse.core.runtime.content.IContentType.FILE_EXTENSION_SPEC).length > 0 ? defaultType.getId() : "application/octet-stream"; //$NON-NLS-1$
	}
}
