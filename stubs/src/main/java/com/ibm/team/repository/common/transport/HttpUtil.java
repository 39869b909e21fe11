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
		FORM_URLENCODED("application/x-www-form-urlencoded"); //$NON-NLS-1$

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
		UTF8("UTF-8"); //$NON-NLS-1$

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
}
