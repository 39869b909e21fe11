// Stand-in for the host platform's WorkItemLinkTypes: references to work items and attachments, and what the registered link types allow.
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;

public abstract class WorkItemLinkTypes {

	/** A reference to the attachment, labelled with its id and name. */
	public static IItemReference createAttachmentReference(IAttachment arg0) {
		return com.ibm.team.links.common.factory.IReferenceFactory.INSTANCE.createReferenceToItem(arg0, label(arg0.getId(), arg0.getName()));
	}

	/** The label of a reference to an item of that id and name: "<id>: <name>", cut to the longest comment a reference keeps. */
	private static String label(int id, String name) {
		String label = id + ": " + (name != null ? name : ""); //$NON-NLS-1$ //$NON-NLS-2$
		return label.length() > getMaxReferenceCommentLength() ? label.substring(0, getMaxReferenceCommentLength()) : label;
	}

	/** The longest comment a link reference keeps. */
	public static int getMaxReferenceCommentLength() {
		return 255;
	}

	/** A reference to the work item, labelled with its id and summary. */
	public static IItemReference createWorkItemReference(IWorkItem arg0) {
		return com.ibm.team.links.common.factory.IReferenceFactory.INSTANCE.createReferenceToItem(arg0, label(arg0.getId(), arg0.getHTMLSummary() != null ? arg0.getHTMLSummary().getPlainText() : null));
	}

	/** A link type is symmetric when both its ends have the same id. */
	public static boolean isSymmetric(com.ibm.team.links.common.registry.ILinkType linkType) {
		return linkType.getSourceEndPointDescriptor() != null && linkType.getTargetEndPointDescriptor() != null
				&& String.valueOf(linkType.getSourceEndPointDescriptor().getId()).equals(linkType.getTargetEndPointDescriptor().getId());
	}

	/** The end point belongs to a symmetric link type. */
	public static boolean isSymmetric(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
		return endPoint.getLinkType() != null && isSymmetric(endPoint.getLinkType());
	}

	/** Whether a link type of that id is registered. */
	public static boolean isValidLinkType(String arg0) {
		return com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.isRegistered(arg0);
	}

	/** Whether users may create and delete links of this type: those that are not internal. */
	public static boolean isUserWritable(com.ibm.team.links.common.registry.ILinkType linkType) {
		return !linkType.isInternal();
	}

	/** The ids of the link types of product line engineering (configuration) links: none in this host. */
	public static final java.util.Set<String> ALL_PLE_LINK_TYPES = java.util.Collections.emptySet();

	/** Whether users may delete links at the end point: those that they may write. */
	public static boolean isUserDeletable(IEndPointDescriptor arg0) {
		return isUserWritable(arg0);
	}

	/** Whether users may create and delete links at the end point: those of a user-writable link type. */
	public static boolean isUserWritable(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
		return isUserWritable(endPoint.getLinkType());
	}

	public static boolean isCalmLink(com.ibm.team.links.common.registry.IEndPointDescriptor descriptor) {
		return false;
	}
}
