// Stand-in for the host platform's UriUtil: encodes and decodes URI components (UTF-8, %20 for spaces), handing on to java.net.
package com.ibm.team.repository.common.transport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public abstract class UriUtil {

	public static String encode(String arg0) {
		try {
			return URLEncoder.encode(arg0, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String arg0) {
		try {
			return URLDecoder.decode(arg0, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
