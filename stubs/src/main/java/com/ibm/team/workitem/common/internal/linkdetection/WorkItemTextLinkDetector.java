// Stand-in for the host platform's WorkItemTextLinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;


public interface WorkItemTextLinkDetector {

	static void setServerHelper(Object arg0) {
		
	}
}
