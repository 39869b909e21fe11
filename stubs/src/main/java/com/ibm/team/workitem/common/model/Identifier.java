// Stand-in for the host platform's work item model: a typed string identifier (of a state, resolution, attribute, ...), compared by type and string.
package com.ibm.team.workitem.common.model;

public final class Identifier<T> {

	private final Class<T> fType;
	private final String fIdentifier;

	private Identifier(Class<T> type, String identifier) {
		fType = type;
		fIdentifier = identifier;
	}

	/** Refuses a null string, which no identifier has (equals, hashCode and the readers of its string need one). */
	public static <T> Identifier<T> create(Class<T> type, String identifier) {
		if (identifier == null)
			throw new IllegalArgumentException("An identifier needs a string"); //$NON-NLS-1$
		return new Identifier<T>(type, identifier);
	}

	public String getStringIdentifier() {
		return fIdentifier;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Identifier))
			return false;
		Identifier<?> other = (Identifier<?>) obj;
		return fType.equals(other.fType) && fIdentifier.equals(other.fIdentifier);
	}

	@Override
	public int hashCode() {
		return fType.hashCode() * 31 + fIdentifier.hashCode();
	}

	@Override
	public String toString() {
		return fIdentifier;
	}
	public Class<T> getType() {
		return fType;
	}
}
