// Stand-in for the host platform's DetectedTextLink: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

import java.net.URI;
import java.util.Collection;

public abstract class DetectedTextLink {

	public Collection<? extends URI> createURIs() {
		return null;
	}

	public int getOffset() {
		return 0;
	}

	public int getLength() {
		return 0;
	}

	public boolean isInStructuredLink() {
		return false;
	}
}
