// Stand-in for the host platform's HTTP constants: media types and character encodings by their header names.
package com.ibm.team.repository.common.transport;

import java.nio.charset.Charset;

public class HttpUtil {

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
