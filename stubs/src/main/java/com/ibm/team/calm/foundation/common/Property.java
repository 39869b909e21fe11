// Stand-in for the host platform's linking foundation: an RDF property, named by its namespace URI and local name.
package com.ibm.team.calm.foundation.common;

public class Property {

	private final String fNamespaceURI;
	private final String fName;

	public Property(String namespaceURI, String name) {
		fNamespaceURI = namespaceURI;
		fName = name;
	}

	public String getNamespaceURI() {
		return fNamespaceURI;
	}

	public String getName() {
		return fName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Property))
			return false;
		Property other = (Property) obj;
		return fName.equals(other.fName) && (fNamespaceURI == null ? other.fNamespaceURI == null : fNamespaceURI.equals(other.fNamespaceURI));
	}

	@Override
	public int hashCode() {
		return fName.hashCode();
	}

	@Override
	public String toString() {
		return fNamespaceURI == null ? fName : fNamespaceURI + fName;
	}

	/** A property named without a namespace, such as a request parameter. */
	public Property(String name) {
		this(null, name);
	}

	/** Whether this property has the given namespace URI and local name. */
	public boolean matches(String namespaceURI, String name) {
		return fName.equals(name) && (fNamespaceURI == null ? namespaceURI == null : fNamespaceURI.equals(namespaceURI));
	}

	/** The URI of the property: its namespace URI followed by its name. */
	public java.net.URI toUri() {
		return java.net.URI.create(toString());
	}

	/** Whether the property is named within a namespace. */
	public boolean isQualified() {
		return fNamespaceURI != null;
	}
}
