// Stand-in for the host platform's AtUserLinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;

public abstract class AtUserLinkDetector {

	/** A detected link to a user, written as @ and the user id. */
	public static class DetectedAtUserLink {
	}
}
