// Stand-in for the host platform's WorkItemLinkTypes: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class WorkItemLinkTypes {

	public Object createAttachmentReference(IAttachment arg0) {
		return null;
	}

	public Object getMaxReferenceCommentLength() {
		return null;
	}

	public Object createWorkItemReference(IWorkItem arg0) {
		return null;
	}
}
