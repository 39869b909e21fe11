// Stand-in for the host platform's WorkItemTextLinkDetector: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;


public interface WorkItemTextLinkDetector {

	static void setServerHelper(Object arg0) {
		
	}

	/** What the link detectors ask of the server: the names that they look for, by project area. */
	interface ILinkDetectorHelper {
		java.util.Collection<String> getAllTypeNames(com.ibm.team.process.common.IProjectAreaHandle handle);

		java.util.Collection<String> getAttachmentNames(com.ibm.team.process.common.IProjectAreaHandle handle);

		java.util.Collection<String> getComments(com.ibm.team.process.common.IProjectAreaHandle handle);

		boolean isManaged(com.ibm.team.process.common.IProjectAreaHandle handle);
	}
}
