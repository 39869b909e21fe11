// Stand-in for the host platform's TextLinkDetectorManager: makes link detectors of the text link detectors it knows (URIs, @user mentions, work item references).
package com.ibm.team.foundation.common;

public abstract class TextLinkDetectorManager {

	private static final TextLinkDetectorManager fgDefault = new TextLinkDetectorManager() {
	};

	public static TextLinkDetectorManager getDefault() {
		return fgDefault;
	}

	/** A new detector of the registered text link detectors. */
	public LinkDetector createLinkDetector(boolean includeAll) {
		LinkDetector detector = new LinkDetector() {
		};
		detector.addTextLinkDetector(new com.ibm.team.workitem.common.internal.linkdetection.AtUserLinkDetector() {
		});
		detector.addTextLinkDetector(new com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector());
		return detector;
	}
}
