// Stand-in for the host platform's AtUserLinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;

public abstract class AtUserLinkDetector extends com.ibm.team.foundation.common.TextLinkDetector {

	/** A detected link to a user, written as @ and the user id. */
	public static class DetectedAtUserLink extends com.ibm.team.foundation.common.DetectedTextLink {
		public DetectedAtUserLink(int offset, int length, String text) {
			super(offset, length, text);
		}
	}
}
