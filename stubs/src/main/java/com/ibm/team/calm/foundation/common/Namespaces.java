// Stand-in for the host platform's Namespaces: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Namespaces {

	private static final String[][] KNOWN = {
			{ "http://purl.org/dc/terms/", "dc" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "http://open-services.net/xmlns/cm/1.0/", "oslc_cm" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", "rtc_cm" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm" } }; //$NON-NLS-1$ //$NON-NLS-2$

	/** The known namespace of that URI, as namespace URI to prefix; empty for an unknown URI. */
	public static Map<String, String> getNamespaces(String nsUri) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String[] namespace : KNOWN) {
			if (namespace[0].equals(nsUri))
				result.put(namespace[0], namespace[1]);
		}
		return result;
	}

	/** A context that knows the prefixes of the known namespaces. */
	public static CustomNamespaceContext createDefaultContext() {
		CustomNamespaceContext context = new CustomNamespaceContext();
		for (String[] namespace : KNOWN)
			context.setPrefixSuggestion(namespace[0], namespace[1]);
		return context;
	}
}
