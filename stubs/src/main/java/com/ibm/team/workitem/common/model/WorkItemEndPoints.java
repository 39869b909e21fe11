// Stand-in for the host platform's WorkItemEndPoints: the end points of the work item link types, which it registers under the link type ids (see host.EndPoint).
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.registry.IEndPointDescriptor;

public abstract class WorkItemEndPoints {

	public static final IEndPointDescriptor ATTACHMENT = new com.ibm.team.repository.service.host.EndPoint("attachment", true, false, IAttachment.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor COPIED_FROM_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("copiedFrom", true, true, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor PARENT_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("parent", true, true, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor CHILD_WORK_ITEMS = new com.ibm.team.repository.service.host.EndPoint("children", false, false, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor BLOCKS_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("blocks", true, false, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor DEPENDS_ON_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("dependsOn", false, false, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor DUPLICATE_OF_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("duplicateOf", true, true, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor DUPLICATE_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("duplicates", false, false, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor WORK_TIME = new com.ibm.team.repository.service.host.EndPoint("workTime", true, false, ITimeSheetEntry.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor COPIED_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("copies", false, false, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	public static final IEndPointDescriptor RELATED_ARTIFACT = new com.ibm.team.repository.service.host.EndPoint("relatedArtifact", true, false, null); //$NON-NLS-1$

	public static final IEndPointDescriptor RELATED_WORK_ITEM = new com.ibm.team.repository.service.host.EndPoint("related", true, false, IWorkItem.ITEM_TYPE); //$NON-NLS-1$

	static {
		com.ibm.team.repository.service.host.EndPoint.join("com.ibm.team.workitem.linktype.parentworkitem", (com.ibm.team.repository.service.host.EndPoint) CHILD_WORK_ITEMS, (com.ibm.team.repository.service.host.EndPoint) PARENT_WORK_ITEM); //$NON-NLS-1$
		com.ibm.team.repository.service.host.EndPoint.join("com.ibm.team.workitem.linktype.blocksworkitem", (com.ibm.team.repository.service.host.EndPoint) DEPENDS_ON_WORK_ITEM, (com.ibm.team.repository.service.host.EndPoint) BLOCKS_WORK_ITEM); //$NON-NLS-1$
		com.ibm.team.repository.service.host.EndPoint.join("com.ibm.team.workitem.linktype.duplicateworkitem", (com.ibm.team.repository.service.host.EndPoint) DUPLICATE_WORK_ITEM, (com.ibm.team.repository.service.host.EndPoint) DUPLICATE_OF_WORK_ITEM); //$NON-NLS-1$
		com.ibm.team.repository.service.host.EndPoint.join("com.ibm.team.workitem.linktype.copiedworkitem", (com.ibm.team.repository.service.host.EndPoint) COPIED_WORK_ITEM, (com.ibm.team.repository.service.host.EndPoint) COPIED_FROM_WORK_ITEM); //$NON-NLS-1$
		// a symmetric link type: both ends have the same id
		com.ibm.team.repository.service.host.EndPoint.join("com.ibm.team.workitem.linktype.relatedworkitem", new com.ibm.team.repository.service.host.EndPoint("related", false, false, IWorkItem.ITEM_TYPE), (com.ibm.team.repository.service.host.EndPoint) RELATED_WORK_ITEM); //$NON-NLS-1$ //$NON-NLS-2$
		com.ibm.team.repository.service.host.EndPoint.single("com.ibm.team.workitem.linktype.attachment", (com.ibm.team.repository.service.host.EndPoint) ATTACHMENT, IWorkItem.ITEM_TYPE); //$NON-NLS-1$
		com.ibm.team.repository.service.host.EndPoint.single("com.ibm.team.workitem.linktype.timeSheetEntry", (com.ibm.team.repository.service.host.EndPoint) WORK_TIME, IWorkItem.ITEM_TYPE); //$NON-NLS-1$
		com.ibm.team.repository.service.host.EndPoint.single("com.ibm.team.workitem.linktype.relatedartifact", (com.ibm.team.repository.service.host.EndPoint) RELATED_ARTIFACT, IWorkItem.ITEM_TYPE); //$NON-NLS-1$
	}

	static { // the links from a work item to a resource of another lifecycle tool (by URI)
		for (com.ibm.team.workitem.common.calm.CALMLinkType type : com.ibm.team.workitem.common.calm.CALMLinkType.values())
			com.ibm.team.repository.service.host.EndPoint.single(type.getLinkTypeId(), new com.ibm.team.repository.service.host.EndPoint(type.getProjectLinkName(), true, false, null), IWorkItem.ITEM_TYPE);
		// and the further ones that the lifecycle queries (CALMQueries) name, each end named after its link type
		for (String id : new String[] { "rm.tracksRequirement", "rm.relatedRequirement", "cm.affectedByDefect", "affectsExecutionResult", "blocksTestExecutionRecord" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			com.ibm.team.repository.service.host.EndPoint.single("com.ibm.team.workitem.linktype." + id, new com.ibm.team.repository.service.host.EndPoint(id.substring(id.indexOf('.') + 1), true, false, null), IWorkItem.ITEM_TYPE); //$NON-NLS-1$
	}
}
