// Stand-in for the host platform's TextLinkDetectorManager: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common;

public abstract class TextLinkDetectorManager {

	public static Object getDefault() {
		return null;
	}
}
