// Stand-in for the host platform's WorkItemLinkTypes: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.IItemReference;

public abstract class WorkItemLinkTypes {

	public static IItemReference createAttachmentReference(IAttachment arg0) {
		return null;
	}

	public static Object getMaxReferenceCommentLength() {
		return null;
	}

	public static IItemReference createWorkItemReference(IWorkItem arg0) {
		return null;
	}
}
