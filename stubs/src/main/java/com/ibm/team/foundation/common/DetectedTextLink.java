// Stand-in for the host platform's DetectedTextLink: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

public abstract class DetectedTextLink {

	public Object createURIs() {
		return null;
	}

	public Object getOffset() {
		return null;
	}

	public int getLength() {
		return 0;
	}
}
