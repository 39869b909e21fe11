// Stand-in for the host platform's URIReference: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

public class URIReference {

	public Object getURI() {
		return null;
	}
}
