// Stand-in for the host platform's CustomNamespaceContext: a namespace context whose prefixes are suggested per namespace URI; qualifies properties as prefix:name.
package com.ibm.team.calm.foundation.common;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class CustomNamespaceContext implements NamespaceContext {
	private final Map<String, String> fPrefixes = new LinkedHashMap<String, String>();
	/** Each prefix suggested, to its namespace URI: a namespace keeps the earlier prefixes it was suggested under. */
	private final Map<String, String> fNamespaces = new LinkedHashMap<String, String>();

	public CustomNamespaceContext() {
	}

	/** A context with the prefixes of a JSON object that maps each prefix to its namespace URI. */
	public CustomNamespaceContext(Map<String, Object> prefixes) {
		for (Map.Entry<String, Object> entry : prefixes.entrySet()) {
			if (entry.getValue() instanceof String)
				setPrefixSuggestion((String) entry.getValue(), entry.getKey());
		}
	}

	/** Uses the prefix for the namespace URI (replacing an earlier one for that URI in what is written). */
	public synchronized void setPrefixSuggestion(String nsUri, String prefix) {
		fPrefixes.put(nsUri, prefix);
		fNamespaces.put(prefix, nsUri);
	}

	public synchronized boolean contains(String nsUri) {
		return fPrefixes.containsKey(nsUri);
	}

	public synchronized String getPrefix(String nsUri) {
		return fPrefixes.get(nsUri);
	}

	public synchronized String getNamespaceURI(String prefix) {
		return fNamespaces.get(prefix);
	}

	public Iterator<String> getPrefixes(String nsUri) {
		String prefix = getPrefix(nsUri);
		return prefix == null ? Collections.<String> emptyIterator() : Collections.singletonList(prefix).iterator();
	}

	/** prefix:name for a property in a known namespace, else the plain name. */
	public String qualify(Property property) {
		String prefix = property.getNamespaceURI() == null ? null : getPrefix(property.getNamespaceURI());
		return prefix == null ? property.getName() : prefix + ':' + property.getName();
	}
}
