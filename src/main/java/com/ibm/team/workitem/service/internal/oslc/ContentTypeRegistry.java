/*
 * Maps the file extension at the end of a request path to a content type and strips that extension
 * from the path. A single eagerly built instance holds the fixed extension table, and callers get
 * back a TypedPath pairing the shortened path with its type.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;

import java.util.HashMap;

public class ContentTypeRegistry {
	
	public static class TypedPath {
		
		private final String fNormalizedPath;
		private final ContentType fContentType;

		private TypedPath(String normalizedPath, ContentType contentType) {
			fNormalizedPath = normalizedPath;
			fContentType = contentType;
		}
		
		public String getNormalizedPath() {
			return fNormalizedPath;
		}
		
		public ContentType getContentType() {
			return fContentType;
		}
		
	}

	private static final ContentTypeRegistry fgInstance;
	
	static {
		fgInstance = new ContentTypeRegistry();
	}
	
	private final HashMap<String,ContentType> fRegistry;
	
	public static ContentTypeRegistry getInstance() {
		return fgInstance;
	}
	
	private ContentTypeRegistry() {
		fRegistry = new HashMap<String,ContentType>();
		
		fRegistry.put(".xml",ContentType.XML);
		fRegistry.put(".json",ContentType.JSON);
		fRegistry.put(".rdf",ContentType.RDF);
		fRegistry.put(".atom",ContentType.ATOM);
		fRegistry.put(".xhtml",ContentType.XHTML);
		fRegistry.put(".html",ContentType.HTML);
		fRegistry.put(".hover.html",ContentType.HOVER_HTML);
		fRegistry.put(".rss",ContentType.RSS);
		fRegistry.put(".txt",ContentType.TEXT_PLAIN);
		fRegistry.put(".css",ContentType.CSS);
	}
	
	/**
	 * Keeps the longest matching suffix. For "/items/7.hover.html", both ".html" (5 characters)
	 * and ".hover.html" (11) match, giving "/items/7" with HOVER_HTML. With no match, the path is
	 * unchanged and the type is UNKNOWN.
	 */
	public TypedPath getTypedPath(String uri) {
		int longestMatch = 0;
		String normalizedPath = uri;
		ContentType contentType = ContentType.UNKNOWN;
		
		// the longest matching extension wins, e.g. ".hover.html" over ".html"
		for (String extension: fRegistry.keySet()) {
			// The strict comparison makes HashMap iteration order irrelevant, because two distinct
			// keys that both end the path cannot have equal length.
			if (uri.endsWith(extension) && extension.length() > longestMatch) {
				longestMatch = extension.length();
				normalizedPath = uri.substring(0,uri.length()-extension.length());
				contentType = fRegistry.get(extension);
			}
		}
		
		return new TypedPath(normalizedPath,contentType);
		
	}
	
}
