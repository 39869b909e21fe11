/*
 * Keeps fixed namespace URIs and maps each one to a short prefix used to build qualified names
 * such as "rtc_cm:identifier". The static map is filled once when the class loads. The lookups,
 * the map views and qualify only read from it.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Namespaces {
	
	public static final String DC = "http://purl.org/dc/terms/";
	public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String OSLC_CM = "http://open-services.net/xmlns/cm/1.0/";
	public static final String OSLC_DISCOVERY = "http://open-services.net/xmlns/discovery/1.0/";
	public static final String JFS_DISCOVERY = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
	public static final String RTC_CM = "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/";
	public static final String CALM = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";
	public static final String JFS_PRESENTATION = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/";
	public static final String JFS_PROCESS = "http://galbenia.net/xmlns/prod/jazz/process/1.0/";
	public static final String ATOM = "http://www.w3.org/2005/Atom";
	public static final String OPENSEARCH = "http://a9.com/-/spec/opensearch/1.1/";
	
	// Namespace prefixes
	private static final String PREFIX_DC = "dc";
	private static final String PREFIX_RDF = "rdf";
	private static final String PREFIX_OSLC_CM = "oslc_cm";
	private static final String PREFIX_OSLC_DISCOVERY = "oslc_disc";
	private static final String PREFIX_JFS_DISCOVERY = "jd";
	private static final String PREFIX_RTC_CM = "rtc_cm";
	private static final String PREFIX_CALM = "calm" ;
	private static final String PREFIX_JFS_PRESENTATION = "jp";
	private static final String PREFIX_JFS_PROCESS = "jp";
	private static final String PREFIX_ATOM = "atom";
	private static final String PREFIX_OPENSEARCH = "opensearch";
	
	// Mappings of namespaces to prefixes used
	private static final HashMap<String, String> fgURI2Prefix = 
			new HashMap<String, String>();
	static {	
		// The map is keyed by URI, so two URIs can share a prefix, as the presentation and process
		// namespaces both use "jp"; the mapping cannot be reversed uniquely.
		fgURI2Prefix.put(DC, PREFIX_DC);
		fgURI2Prefix.put(OSLC_CM, PREFIX_OSLC_CM);
		fgURI2Prefix.put(OSLC_DISCOVERY, PREFIX_OSLC_DISCOVERY);
		fgURI2Prefix.put(JFS_DISCOVERY, PREFIX_JFS_DISCOVERY);
		fgURI2Prefix.put(RTC_CM, PREFIX_RTC_CM);
		fgURI2Prefix.put(RDF, PREFIX_RDF);
		fgURI2Prefix.put(CALM, PREFIX_CALM);
		fgURI2Prefix.put(JFS_PRESENTATION, PREFIX_JFS_PRESENTATION);
		fgURI2Prefix.put(JFS_PROCESS, PREFIX_JFS_PROCESS);
		fgURI2Prefix.put(ATOM, PREFIX_ATOM);
		fgURI2Prefix.put(OPENSEARCH, PREFIX_OPENSEARCH);
	}
	
	/**
	 * Return well known namespace prefix
	 *
	 * @param nsUri - must be a URI string not xmlns
	 */
	public static String getPrefix(String nsUri) {
		// Returns null for a URI that is not registered here.
		return fgURI2Prefix.get(nsUri);
	}
	
	public static boolean contains(String nsUri) {
		return fgURI2Prefix.containsKey(nsUri);
	}

	public static Map<String, String> getNamespaces() {
		// A read-only view over the live map rather than a copy.
		return Collections.unmodifiableMap(fgURI2Prefix);
	}
	
	public static Map<String, String> getNamespaces(String... namespaces) {
		// A new mutable map is built on each call, and unknown URIs are dropped without error; for
		// example getNamespaces(DC, "x") gives only DC mapped to "dc".
		Map<String, String> namespaceMap = new HashMap<>();
		for (String ns : namespaces) {
			String prefix = fgURI2Prefix.get(ns);
			if (prefix != null) {
				namespaceMap.put(ns, prefix); 
			}
		}
		return namespaceMap;
	}
	
	public static String qualify(String namespace, String identifier) {
		// A null namespace means the identifier is used as it stands.
		if (namespace == null) {
			return identifier;
		}
		String prefix = getPrefix(namespace);
		// For example, qualify(RTC_CM, "foo") looks up "rtc_cm" and returns "rtc_cm:foo".
		return String.format("%s:%s", prefix, identifier);
	}
}
