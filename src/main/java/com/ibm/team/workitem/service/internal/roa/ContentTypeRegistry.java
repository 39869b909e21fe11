/*
 * Singleton map from file extensions to content types. It splits a relative path into its
 * extension-free part and the content type that the extension selects. getTypedPath picks the
 * longest registered suffix, so the compound ".hover.html" wins over ".html".
 */
package com.ibm.team.workitem.service.internal.roa;

import java.util.HashMap;

public class ContentTypeRegistry {

	/**
	 * Result of getTypedPath: the path with the matched extension removed, and the content type
	 * that extension mapped to.
	 */
	public static class TypedPath {

		private String fNormalizedPath;
		
		private ContentType fContentType;
		
		private TypedPath(final String normalizedPath, final ContentType contentType) {
			this.fNormalizedPath = normalizedPath;
			this.fContentType = contentType;
		}

		public String getNormalizedPath() {
			return fNormalizedPath;
		}

		public ContentType getContentType() {
			return fContentType;
		}

	}

	private static final ContentTypeRegistry fgInstance = new ContentTypeRegistry();
	
	/**
	 * Filled only in the private constructor and only read afterwards.
	 */
	private final HashMap<String, ContentType> fRegistry = new HashMap<String, ContentType>();

	public static ContentTypeRegistry getInstance() {
		return fgInstance;
	}
	
	private ContentTypeRegistry() {
		this.fRegistry.put(".xml", ContentType.XML); //$NON-NLS-1$
		this.fRegistry.put(".json", ContentType.JSON); //$NON-NLS-1$
		this.fRegistry.put(".rdf", ContentType.RDF); //$NON-NLS-1$
		this.fRegistry.put(".atom", ContentType.ATOM); //$NON-NLS-1$
		this.fRegistry.put(".xhtml", ContentType.XHTML); //$NON-NLS-1$
		this.fRegistry.put(".html", ContentType.HTML); //$NON-NLS-1$
		this.fRegistry.put(".hover.html", ContentType.HOVER_HTML); //$NON-NLS-1$
		this.fRegistry.put(".rss", ContentType.RSS); //$NON-NLS-1$
		this.fRegistry.put(".txt", ContentType.TEXT_PLAIN); //$NON-NLS-1$
		this.fRegistry.put(".css", ContentType.CSS); //$NON-NLS-1$
	}
	
	/**
	 * Scans every key because the extension's length is not known in advance. For
	 * "items/5.hover.html", both ".html" and ".hover.html" match; the longer wins, giving
	 * "items/5" and HOVER_HTML. With no match, the path is returned whole with UNKNOWN. Two
	 * matching keys of equal length would be the same string, so HashMap iteration order cannot
	 * change the result.
	 */
	public TypedPath getTypedPath(final String relativePathString) {
		int longestMatch = 0;
		String pathPrefix = relativePathString;
		ContentType contentType = ContentType.UNKNOWN;
		for (final String extension : this.fRegistry.keySet()) {
			if (relativePathString.endsWith(extension)
					&& extension.length() > longestMatch) {
				longestMatch = extension.length();
				pathPrefix = relativePathString.substring(0, relativePathString.length() - extension.length());
				contentType = this.fRegistry.get(extension);
			}
		}
		return new TypedPath(pathPrefix, contentType);
	}
	
}
