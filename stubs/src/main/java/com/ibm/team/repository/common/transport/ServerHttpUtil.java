// Stand-in for the host platform's server HTTP helpers: compares entity tags, weak ones included.
package com.ibm.team.repository.common.transport;

public class ServerHttpUtil {

	/** Whether two entity tags match once a weak marker (W/) and the quotes are removed. */
	public static boolean eTagsMatch(String eTag1, String eTag2) {
		return eTag1 != null && eTag2 != null && strip(eTag1).equals(strip(eTag2));
	}

	private static String strip(String eTag) {
		String s = eTag.trim();
		if (s.startsWith("W/")) //$NON-NLS-1$
			s = s.substring(2);
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
			s = s.substring(1, s.length() - 1);
		return s;
	}

	/** The first media type of the Accept header values that is known (q values are not weighed); UNKNOWN if none is. */
	public static HttpUtil.MediaType getMediaType(java.util.Enumeration<?> acceptHeaders) {
		while (acceptHeaders.hasMoreElements()) {
			for (String value : HttpUtil.splitHashRuleHeader(String.valueOf(acceptHeaders.nextElement()))) {
				String mime = value.split(";")[0].trim(); //$NON-NLS-1$
				for (HttpUtil.MediaType type : HttpUtil.MediaType.values())
					if (type != HttpUtil.MediaType.UNKNOWN && type.toString().equalsIgnoreCase(mime))
						return type;
			}
		}
		return HttpUtil.MediaType.UNKNOWN;
	}

	/** Sets the ETag header to the quoted entity tag. */
	public static void setETagHeader(javax.servlet.http.HttpServletResponse response, String eTag) {
		response.setHeader("ETag", eTag.startsWith("\"") || eTag.startsWith("W/") ? eTag : '"' + eTag + '"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The media type that the request's Accept headers ask for. */
	public static HttpUtil.MediaType getRequestedRepresentation(javax.servlet.http.HttpServletRequest request) {
		return getMediaType(request.getHeaders("Accept")); //$NON-NLS-1$
	}

	/** Whether the request's header (e.g. If-None-Match) names the entity tag, or is "*". */
	public static boolean eTagsMatch(javax.servlet.http.HttpServletRequest request, String header, String eTag) {
		String value = request.getHeader(header);
		if (value == null)
			return false;
		for (String candidate : value.split(",")) //$NON-NLS-1$
			if (candidate.trim().equals("*") || eTagsMatch(candidate, eTag)) //$NON-NLS-1$
				return true;
		return false;
	}

	/** The known charset that the request's Accept-Charset header asks for first, else UTF-8. */
	public static HttpUtil.CharsetEncoding getCharset(javax.servlet.http.HttpServletRequest request) {
		String value = request.getHeader("Accept-Charset"); //$NON-NLS-1$
		if (value != null) {
			for (String candidate : value.split(",")) { //$NON-NLS-1$
				String charset = candidate.split(";")[0].trim(); //$NON-NLS-1$
				for (HttpUtil.CharsetEncoding encoding : HttpUtil.CharsetEncoding.values())
					if (encoding.toString().equalsIgnoreCase(charset))
						return encoding;
			}
		}
		return HttpUtil.CharsetEncoding.UTF8;
	}

	/** Sets the response's content type to the media type with the charset. */
	public static void setContentType(HttpUtil.MediaType mediaType, String charset, javax.servlet.http.HttpServletResponse response) {
		response.setContentType(mediaType.toString() + "; charset=" + charset); //$NON-NLS-1$
	}

	/** The Cache-Control value that lets a response be cached for the given seconds. */
	public static String cacheControlHeaderValue(int maxAgeSeconds) {
		return "private, max-age=" + maxAgeSeconds + ", must-revalidate"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Sets the response's content type to the media type with the charset. */
	public static void setContentType(HttpUtil.MediaType mediaType, HttpUtil.CharsetEncoding charset, javax.servlet.http.HttpServletResponse response) {
		setContentType(mediaType, charset.toString(), response);
	}

	/** Sets the headers that keep the response out of every cache. */
	public static void noCache(javax.servlet.http.HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setDateHeader("Expires", 0); //$NON-NLS-1$
	}
}
