// Stand-in for the host platform's WorkItemEndPoints: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.links.common.registry.IEndPointDescriptor;

public abstract class WorkItemEndPoints {

	public static final IEndPointDescriptor ATTACHMENT = null;

	public static final IEndPointDescriptor COPIED_FROM_WORK_ITEM = null;

	public static final IEndPointDescriptor PARENT_WORK_ITEM = null;

	public static final IEndPointDescriptor CHILD_WORK_ITEMS = null;

	public static final IEndPointDescriptor BLOCKS_WORK_ITEM = null;

	public static final IEndPointDescriptor DEPENDS_ON_WORK_ITEM = null;

	public static final IEndPointDescriptor DUPLICATE_OF_WORK_ITEM = null;

	public static final IEndPointDescriptor DUPLICATE_WORK_ITEM = null;

	public static final IEndPointDescriptor WORK_TIME = null;

	public static final IEndPointDescriptor COPIED_WORK_ITEM = null;

	public static final IEndPointDescriptor RELATED_ARTIFACT = null;

	public static final IEndPointDescriptor RELATED_WORK_ITEM = null;
}
