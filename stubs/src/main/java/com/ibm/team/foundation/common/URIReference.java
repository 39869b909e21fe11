// Stand-in for the host platform's URIReference: names an artifact by URI for the full-text index (display name, details, artifact type); two references are the same artifact when type and URI agree.
package com.ibm.team.foundation.common;

import java.net.URI;

public class URIReference {

	private final String fName;
	private final String fDetails;
	private final String fType;
	private final URI fURI;

	public URIReference(String name, String details, String type, URI uri) {
		fName = name;
		fDetails = details;
		fType = type;
		fURI = uri;
	}

	public String getName() {
		return fName;
	}

	public String getDetails() {
		return fDetails;
	}

	public String getType() {
		return fType;
	}

	public URI getURI() {
		return fURI;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URIReference))
			return false;
		URIReference other = (URIReference) obj;
		return java.util.Objects.equals(fType, other.fType) && java.util.Objects.equals(fURI, other.fURI);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(fType, fURI);
	}
}
