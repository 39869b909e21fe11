// Stand-in for the host platform's Namespaces: the well known OSLC namespace URIs and the prefixes written for them.
package com.ibm.team.workitem.common.internal.oslc;

import java.util.HashMap;
import java.util.Map;

public abstract class Namespaces {

	private static final Map<String, String> PREFIXES = new HashMap<String, String>();
	static {
		PREFIXES.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://www.w3.org/2000/01/rdf-schema#", "rdfs"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://purl.org/dc/terms/", "dc"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://open-services.net/xmlns/cm/1.0/", "oslc_cm"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://open-services.net/xmlns/qm/1.0/", "oslc_qm"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://open-services.net/xmlns/rm/1.0/", "oslc_rm"); //$NON-NLS-1$ //$NON-NLS-2$
		PREFIXES.put("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "calm"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Namespace URI to prefix, for those of the given namespaces that are known. */
	public static Map<String, String> getNamespaces(String... namespaces) {
		Map<String, String> result = new HashMap<String, String>();
		for (String namespace : namespaces)
			if (PREFIXES.containsKey(namespace))
				result.put(namespace, PREFIXES.get(namespace));
		return result;
	}
}
