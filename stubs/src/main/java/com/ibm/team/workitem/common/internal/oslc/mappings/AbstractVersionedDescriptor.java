// Stand-in for the host platform's AbstractVersionedDescriptor: an attribute descriptor's public identifier and namespace per OSLC version (the default version's where a version has none, else the first one's).
package com.ibm.team.workitem.common.internal.oslc.mappings;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;

public abstract class AbstractVersionedDescriptor {

	/** Per version: { public identifier, namespace URI }. */
	private final Map<Version, String[]> fPublicIdentifiers = new LinkedHashMap<Version, String[]>();

	protected void addPublicIdentifier(Version version, String identifier, String namespace) {
		fPublicIdentifiers.put(version, new String[] { identifier, namespace });
	}

	/** Takes over the public identifiers of the other descriptor. */
	protected void initFrom(AbstractVersionedDescriptor other) {
		fPublicIdentifiers.putAll(other.fPublicIdentifiers);
	}

	private String[] get(Version version) {
		String[] entry = version == null ? null : fPublicIdentifiers.get(version);
		if (entry == null)
			entry = fPublicIdentifiers.get(OSLCCoreIdentifiers.VERSION_DEFAULT);
		if (entry == null && !fPublicIdentifiers.isEmpty())
			entry = fPublicIdentifiers.values().iterator().next();
		return entry;
	}

	/** Whether the descriptor has a public identifier for the version (any version matches ANY_VERSION). */
	public boolean matchesVersion(Version version) {
		return OSLCCoreIdentifiers.ANY_VERSION.equals(version) || fPublicIdentifiers.containsKey(version);
	}

	public String getPublicIdentifier() {
		String[] entry = get(null);
		return entry == null ? null : entry[0];
	}

	public String getNamespace() {
		String[] entry = get(null);
		return entry == null ? null : entry[1];
	}

	/** The name by which the attribute is referred to in paths: its public identifier. */
	public String getReferenceName() {
		return getPublicIdentifier();
	}

	public Property getProperty(Version version) {
		String[] entry = get(version);
		return entry == null ? null : new Property(entry[1], entry[0]);
	}
}
