// Stand-in for the host platform's TextLinkDetectorManager: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

public abstract class TextLinkDetectorManager {

	private static final TextLinkDetectorManager fgDefault = new TextLinkDetectorManager() {
	};

	public static TextLinkDetectorManager getDefault() {
		return fgDefault;
	}

	/** A new detector of the registered text link detectors. */
	public LinkDetector createLinkDetector(boolean includeAll) {
		return new LinkDetector() {
		};
	}
}
