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

	/** A link type is symmetric when both its ends have the same id. */
	public static boolean isSymmetric(com.ibm.team.links.common.registry.ILinkType linkType) {
		return linkType.getSourceEndPointDescriptor() != null && linkType.getTargetEndPointDescriptor() != null
				&& String.valueOf(linkType.getSourceEndPointDescriptor().getId()).equals(linkType.getTargetEndPointDescriptor().getId());
	}

	public static boolean isValidLinkType(String arg0) {
		return false;
	}
}
