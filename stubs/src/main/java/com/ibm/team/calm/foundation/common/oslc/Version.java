// Stand-in for the host platform's OSLC version: a version identifier, equal by identifier.
package com.ibm.team.calm.foundation.common.oslc;

public class Version {

	private final String fIdentifier;

	public Version(String identifier) {
		fIdentifier = identifier;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && fIdentifier.equals(((Version) obj).fIdentifier);
	}

	@Override
	public int hashCode() {
		return fIdentifier.hashCode();
	}

	@Override
	public String toString() {
		return fIdentifier;
	}
}
