// Stand-in for the host platform's LinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

import java.util.List;

public abstract class LinkDetector {

	public List<TextLinkDetector> getTextLinkDetectors() {
		return null;
	}

	public void removeTextLinkDetector(TextLinkDetector arg0) {
		}

	public Object match(String arg0) {
		return null;
	}

	public void dispose() {
		}
}
