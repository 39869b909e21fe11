// Stand-in for the host platform's HTTP header list for outgoing requests: names with their values, in the order added.
package com.ibm.team.calm.foundation.common;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaders {

	private final List<String[]> fHeaders = new ArrayList<String[]>();

	public void addHeader(String name, String value) {
		fHeaders.add(new String[] { name, value });
	}

	/** The value of the first header of that name (case ignored), or null. */
	public String getValue(String name) {
		for (String[] header : fHeaders) {
			if (header[0].equalsIgnoreCase(name))
				return header[1];
		}
		return null;
	}

	/** The headers as name and value pairs, in the order added. */
	public List<String[]> getHeaders() {
		return fHeaders;
	}
}
