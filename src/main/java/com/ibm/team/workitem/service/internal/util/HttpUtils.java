package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TransportUtil;
import com.ibm.team.workitem.common.model.IAttachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class to process HTTP data using the standards
 * 
 */
public class HttpUtils {

	public static final String PARAM_METHOD_OVERRIDE = "_method";

	public static final String SELECTOR = "_selector";

	public static final String USER_AGENT = "user-agent";
	
	/*
	 * HTTP Methods
	 */
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String PATCH = "PATCH";
	public static final String GET = "GET";
	public static final String DELETE = "DELETE";

	/**
	 * The set of possible {@code Content-Disposition} types.
	 */
	public static enum ContentDisposition {

		ATTACHMENT("attachment"),
		INLINE("inline"),
		;

		private final String type;

		private ContentDisposition(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return type;
		}

	}

	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_LENGTH = "Content-Length";

	/**
	 * Emits the RFC 5987 form, for example "attachment; filename*=utf-8''a%20b.txt" for "a b.txt".
	 */
	public static String createContentDisposition(ContentDisposition type, String filename) {
		String encodedFilename = urlEncode(filename);
		return String.format("%s; filename*=utf-8''%s", type.type, encodedFilename);
	}

	public static String createContentDispositionForAttachment(IAttachment attachment) {
		return createContentDispositionForAttachment(attachment.getName());
	}

	public static String createContentDispositionForAttachment(String filename) {
		return createContentDisposition(ContentDisposition.ATTACHMENT, filename);
	}

	/**
	 * @param attachment the attachment.
	 * @param simpleHeaders whether to use a plain {@code filename} parameter where possible
	 * 
	 * @return A properly formatted value for {@link #CONTENT_DISPOSITION}
	 * 
	 * @see #createContentDisposition(ContentDisposition, String)
	 */
	public static String createContentDispositionForAttachment(IAttachment attachment, boolean simpleHeaders) {
		return createContentDispositionForAttachment(attachment.getName(), String.valueOf(attachment.getId()), simpleHeaders);
	}

	/**
	 * 
	 * @param name The name of the file
	 * @param fallbackName An ASCII String to use in case there is no other valid way to represent the file
	 * @param simpleHeaders whether to use a plain {@code filename} parameter where possible
	 * @return A properly formatted value for {@link #CONTENT_DISPOSITION}
	 */
	public static String createContentDispositionForAttachment(String name, String fallbackName, boolean simpleHeaders) {
		String encodedName = urlEncode(name);
		String encoded = encodedName;
		if (simpleHeaders) {
			String filename = name;
			/*
			 * Try to return
			 * 
			 * filename=<encoded name>
			 */
			filename = filename.replace(";", "_");
			encoded = encoded.replace("%3B", "_");

			// Undoes encoding of printable ASCII punctuation and spaces; if that gives back the
			// raw name, it holds only such characters.
			encoded = encoded.replace("%7E", "~");
			encoded = encoded.replace("%60", "`");
			encoded = encoded.replace("%21", "!");
			encoded = encoded.replace("%40", "@");
			encoded = encoded.replace("%23", "#");
			encoded = encoded.replace("%24", "$");
			encoded = encoded.replace("%25", "%");
			encoded = encoded.replace("%26", "&");
			encoded = encoded.replace("%5E", "^");
			encoded = encoded.replace("%28", "(");
			encoded = encoded.replace("%29", ")");
			encoded = encoded.replace("%27", "'");
			encoded = encoded.replace("%2B", "+");
			encoded = encoded.replace("%3D", "=");
			encoded = encoded.replace("%2C", ",");
			encoded = encoded.replace("%5D", "]");
			encoded = encoded.replace("%5B", "[");
			encoded = encoded.replace("%7B", "{");
			encoded = encoded.replace("%7D", "}");
			encoded = encoded.replace("%20", " ");

			// just return filename
			if (filename.equals(encoded)) {
				return String.format("%s; filename=%s", ContentDisposition.ATTACHMENT.type, encoded);
			}

			// If only spaces stop a match, the raw name with its spaces is sent as a plain
			// filename.
			if (filename.contains(" ")) {
				String replaced = filename.replace(" ", "_");
				String replacedEncoded = urlEncode(replaced);
				if (replaced.equals(replacedEncoded)) {
					return String.format("%s; filename=%s", ContentDisposition.ATTACHMENT.type, filename);
				}
			}

			int extensionIndex = filename.lastIndexOf('.');
			// An index of 0 means a leading dot such as ".profile", which is not treated as an
			// extension.
			if (extensionIndex > 0) {
				if (fallbackName == null || fallbackName.length() == 0) {
					// An empty or null fallback becomes "data", so "résumé.pdf" with no id gives
					// "data.pdf".
					fallbackName = "data";
				}
				String extension = filename.substring(extensionIndex);
				return String.format("%s; filename=%s", ContentDisposition.ATTACHMENT.type, fallbackName + extension);
			}
		}

		// Reached for names without a usable extension, or when simpleHeaders is false.
		return String.format("%s; filename*=utf-8''%s", ContentDisposition.ATTACHMENT.type, encoded);
	}

	public static boolean useSimpleHeaders(HttpServletRequest req) {
            String userAgent = req.getHeader("User-Agent");
            // Only these user agent substrings switch to simple headers; a missing header gives
            // false.
            if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Safari") || userAgent.contains("Chrome"))) {
             	return true;
             }  
            return false;  
	}
	
	/**
	 * Convenience method to URL encode string as UTF-8
	 * 
	 * @param input to encode in UTF-8
	 * 
	 * @return input encoded in UTF-8
	 * 
	 * @see #urlEncode(String, String)
	 */
	public static String urlEncode(String input) {
		return urlEncode(input, "UTF-8");
	}

	/**
	 * Encode the given input String. Also replaces '+' with "%20" as the Java
	 * encoder sees space as '+'
	 * 
	 * @param input to encode
	 * @param encoding type to use
	 * @return encoded input
	 */
	public static String urlEncode(String input, String encoding) {
		try {
			String encoded = URLEncoder.encode(input, encoding);
			// URLEncoder writes a space as '+', which is not valid percent encoding here, so it
			// becomes "%20".
			return encoded.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// best effort
			return input;
		}
	}

	/**
	 * Create the value of a Cache-Control: max-age header with the appropriate
	 * age value.
	 * 
	 * @param maxAgeSeconds Number of seconds
	 * @return A Cache-Control header with value "public, max-age=" delta
	 * seconds.
	 */
	public static String createMaxAgeHeader(int maxAgeSeconds) {
		return String.format("public, max-age=%d", maxAgeSeconds);
	}

	/**
	 * Handle a Last-Modified timestamp.
         * <p>
         * Method applies the Last-Modified timestamp provided by
         * <code>lastModifiedMillis</code> and Java Date header "If-Modified-Since"
         * from <code>req</code> to the given response in standard HTTP.
         * <p>
         * Note that if client indicated it has the most recent version it
         * returns true. Additionally, it returns false if <code>req</code> has
         * no Java Date header "If-Modified-Since" or its value did not
         * indicate, that the resource was the same as the resource found using
         * <code>req</code> and processed by this method.
         * 
	 * @param lastModifiedMillis Last modified time in milliseconds
	 * @param req Cannot be null
	 * @param resp Cannot be null
	 * 
	 * @return true if "If-Modified-Since" header is satisfied and if so then
	 * {@link HttpServletResponse#SC_NOT_MODIFIED} is set on the response.
	 */
	public static boolean handleLastModified(
			final long lastModifiedMillis,
			final HttpServletRequest req,
			final HttpServletResponse resp) {

		// Round to whole seconds, as HTTP dates carry no milliseconds
		long lastModified = HttpUtil.roundToSeconds(lastModifiedMillis);
		long ifModifiedSince = req.getDateHeader("If-Modified-Since");
		// getDateHeader returns -1 when the header is absent; a last modified of 0 or less is
		// never reported or compared.
		if (ifModifiedSince > -1 && lastModified > 0
				&& lastModified <= ifModifiedSince) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		} else if (lastModified > 0) {
			resp.setDateHeader("Last-Modified",
					lastModified);
		}
		return false;
	}

	/**
	 * Returns whether or not <code>lastModified</code> is more recent than
	 * <code>ifModifiedSince</code>, compared at whole-second precision.
	 * 
	 * @param lastModified last modification date of entity
	 * @param ifModifiedSince "If-Modified-Since" date from conditional request
	 * 
	 * @return whether or not <code>lastModified</code> is more recent than
	 * <code>ifModifiedSince</code>. If either is null then true will be
	 * returned.
	 */
	public static boolean isModifiedSince(Timestamp lastModified, Timestamp ifModifiedSince) {
		if (lastModified == null || ifModifiedSince == null) {
			return true;
		}

		// Drops milliseconds, so 12:00:00.900 and 12:00:00.100 compare equal.
		long lastModifiedMillis = lastModified.getTime() / 1000 * 1000;
		long ifModifiedSinceMillis = ifModifiedSince.getTime() / 1000 * 1000;
		if (lastModifiedMillis > ifModifiedSinceMillis) {
			return true;
		}

		return false;
	}

	/**
	 * Indicate no caching by default.
	 * 
	 * @return 0
	 */
	public static int maxAgeDefault() {
		return 0;
	}

	/**
	 * Compare external {@code ETag} against the original
	 * 
	 * @param originalETag
	 * @param externalETag
	 * @return {@code true} if they match (i.e. same value, or external can be
	 * any value which is indicated by "*")
	 */
	public static boolean eTagsMatch(String originalETag, String externalETag) {
		// Strip quotes, the opening/closing quotes are optional
		externalETag = stripQuotes(externalETag);
		originalETag = stripQuotes(originalETag);

		// A "*" from the client matches any original ETag.
		if ("*".equals(externalETag)) {
			return true;
		}

		// Two empty tags after stripping do not count as a match.
		if ("".equals(originalETag) && "".equals(externalETag)) {
			return false;
		}

		return ServerHttpUtil.eTagsMatch(originalETag, externalETag);
	}

	/**
	 * @return originalETag with double quotes stripped off of beginning and
	 * end IF the string starts with a double quote AND ends with a double
	 * quote.
	 */
	public static String stripQuotes(String originalETag) {
		return strip(originalETag, "\"");
	}

	public static String strip(String originalETag, String surround) {
		if (originalETag == null) {
			return null;
		}

		// Strips only when both ends carry the surround; a lone quote character is left as is.
		if (originalETag.length() > 1 && originalETag.startsWith(surround) && originalETag.endsWith(surround)) {
			if (originalETag.length() == 2) {
				originalETag = "";
			} else {
				originalETag = originalETag.substring(surround.length(), originalETag.length() - surround.length());
			}
		}
		return originalETag;
	}

	/**
	 * Handle a <code>ETag</code>.
	 *
	 * @param object Via which to produce ETag
	 * @param request Incoming request
	 * @param response Response to which to write ETag
	 *
	 * @return {@code true} if the ETag indicates no further action should be
	 * taken
	 */
	public static boolean handleETag(
			IItemHandle object,
			HttpServletRequest request,
			HttpServletResponse response) {
		String etag = TransportUtil.eTagFor(object);
		response.setHeader("ETag", etag);
		String ifMatch = request.getHeader("If-Match");
		// A "*" If-Match is satisfied by any existing item, so only listed tags are checked.
		if (ifMatch != null && !ifMatch.equals("*")) {
			List<String> ifMatches = HttpUtil.splitHashRuleHeader(ifMatch, 1, Integer.MAX_VALUE);
			if (!ifMatches.contains(etag)) {
				// Failed to satisfy pre-condition
				response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
				return true;
			}
		}

		String ifNoneMatch = request.getHeader("If-None-Match");
		if (ifNoneMatch != null) {
			List<String> ifNoneMatches = HttpUtil.splitHashRuleHeader(ifNoneMatch, 1, Integer.MAX_VALUE);
			// Checked after If-Match, so a failed precondition wins over not modified.
			if (ifNoneMatches.contains(etag) || ifNoneMatch.equals("*")) {
				// Satisfies If-None-Matches
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return true;
			}
		}
		return false;
	}

	public static String appendMimeType(String href, ContentType contentType) {
		// Uses '&' when the href already has a query string.
		String query = href.contains("?") ? "&" : "?";
		String encodedMimeType = HttpUtils.urlEncode(contentType.getMimeType());
		// The selector parameter is added only when the selector is not empty.
		if (contentType.getSelector().length() == 0) {
			return String.format("%s%s%s=%s",
					href,
					query,
					"_mediaType",
					encodedMimeType);
		} else {
			String encodedSelector = urlEncode(contentType.getSelector());
			return String.format("%s%s%s=%s&%s=%s",
					href,
					query,
					"_mediaType",
					encodedMimeType,
					HttpUtils.SELECTOR,
					encodedSelector);
		}
	}

	/**
	 * Extract the first value for the Content-Type header from the supplied
	 * enumeration of header values. This will return null if the values in the
	 * enumeration cannot be found.
	 */
	public static String getContentType(
			Enumeration<?> contentTypeHeaders) {
		while (contentTypeHeaders.hasMoreElements()) {
			String raw = contentTypeHeaders.nextElement().toString();
			List<String> values = HttpUtil.splitHashRuleHeader(raw);
			for (String value : values) {
				int paramIndex = value.indexOf(";");
				// Only the first value of the first header is returned, with any parameters cut
				// off.
				if (paramIndex > -1) {
					// Remove mime type suffix ";charset=UTF-8"
					value = value.substring(0, paramIndex);
				}
				return value.trim();
			}
		}
		return null;
	}

	/**
	 * 
	 * @param content
	 * @return the XML representation of the given input (for {@code String}
	 * content)
	 */
	public static String toXmlString(final String content) {
		// Null becomes an empty string rather than null.
		if (content == null) {
			return "";
		}
		return XMLString.createFromPlainText(content).getXMLText();
	}
}
