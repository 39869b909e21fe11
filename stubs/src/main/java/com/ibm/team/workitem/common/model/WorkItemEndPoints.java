// Stand-in for the host platform's WorkItemEndPoints: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class WorkItemEndPoints {

	public static final Object ATTACHMENT = null;

	public static final Object COPIED_FROM_WORK_ITEM = null;

	public static final Object PARENT_WORK_ITEM = null;

	public static final Object CHILD_WORK_ITEMS = null;

	public static final Object BLOCKS_WORK_ITEM = null;

	public static final Object DEPENDS_ON_WORK_ITEM = null;

	public static final Object DUPLICATE_OF_WORK_ITEM = null;

	public static final Object DUPLICATE_WORK_ITEM = null;
}
