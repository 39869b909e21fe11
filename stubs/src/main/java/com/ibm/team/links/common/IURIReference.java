// Stand-in for the host platform's IURIReference: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

public interface IURIReference extends IReference {
	java.net.URI getURI();
}
