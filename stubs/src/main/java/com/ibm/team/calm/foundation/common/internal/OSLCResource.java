// Stand-in for the host platform's OSLCResource: a resource of another application, read from its URL: the URL and the RDF/XML content.
package com.ibm.team.calm.foundation.common.internal;

public interface OSLCResource {

	String getURL();

	String getContent();
}
