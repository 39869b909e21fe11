// Stand-in for the host platform's HTTP constants: media types and character encodings by their header names.
package com.ibm.team.repository.common.transport;

import java.util.ArrayList;
import java.util.List;

import java.nio.charset.Charset;

public class HttpUtil {

	/** Cuts the milliseconds off a time, as HTTP dates carry whole seconds. */
	public static long roundToSeconds(long millis) {
		return millis - millis % 1000;
	}

	/** The comma-separated values of a header (the "#rule" of HTTP), trimmed, empty ones dropped. */
	public static List<String> splitHashRuleHeader(String header) {
		return splitHashRuleHeader(header, 0, Integer.MAX_VALUE);
	}

	/** As {@link #splitHashRuleHeader(String)}; fewer than min or more than max values are refused. */
	public static List<String> splitHashRuleHeader(String header, int min, int max) {
		List<String> values = new ArrayList<String>();
		if (header != null) {
			for (String value : header.split(",")) { //$NON-NLS-1$
				if (value.trim().length() > 0)
					values.add(value.trim());
			}
		}
		if (values.size() < min || values.size() > max)
			throw new IllegalArgumentException("Bad header value: " + header); //$NON-NLS-1$
		return values;
	}

	public enum MediaType {
		FORM_URLENCODED("application/x-www-form-urlencoded"), //$NON-NLS-1$
		XML("text/xml"), JSON("text/json"), HTML("text/html"), XHTML("application/xhtml+xml"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		APPLICATION_XML("application/xml"), APPLICATION_JSON("application/json"), TEXT_PLAIN("text/plain"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ANY("*/*"), UNKNOWN(""); //$NON-NLS-1$ //$NON-NLS-2$

		private final String fName;

		MediaType(String name) {
			fName = name;
		}

		@Override
		public String toString() {
			return fName;
		}
	}

	public enum CharsetEncoding {
		UTF8("UTF-8"), //$NON-NLS-1$
		ISO8859("ISO-8859-1"); //$NON-NLS-1$

		private final String fName;

		CharsetEncoding(String name) {
			fName = name;
		}

		public Charset toCharset() {
			return Charset.forName(fName);
		}

		@Override
		public String toString() {
			return fName;
		}
	}

	/** The Content-Type header value for a media type and an optional charset. */
	public static String contentTypeHeader(String mediaType, String charset) {
		return charset == null ? mediaType : mediaType + ";charset=" + charset; //$NON-NLS-1$
	}

	/** The URL without its trailing slashes; null stays null. */
	public static String trimTrailingSlash(String url) {
		if (url == null)
			return null;
		int end = url.length();
		while (end > 0 && url.charAt(end - 1) == '/')
			end--;
		return url.substring(0, end);
	}

	/** A writer that encodes into the stream with the charset. */
	public static java.io.Writer createWriter(java.io.OutputStream out, CharsetEncoding charset) {
		return new java.io.OutputStreamWriter(out, charset.toCharset());
	}
}
