// Stand-in for the host platform's LinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

import java.util.List;

public abstract class LinkDetector {

	public List<TextLinkDetector> getTextLinkDetectors() {
		return null;
	}

	public void removeTextLinkDetector(TextLinkDetector arg0) {
		}

	public List<DetectedTextLink> match(String arg0) {
		return null;
	}

	public List<DetectedTextLink> match(com.ibm.team.foundation.common.text.XMLString arg0) {
		return match(arg0.getPlainText());
	}

	public void dispose() {
		}

	public void setContext(Object contextProvider) {
	}
}
