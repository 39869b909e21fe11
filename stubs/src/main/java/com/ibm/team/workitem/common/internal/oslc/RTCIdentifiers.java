// Stand-in for the host platform's RTCIdentifiers: the rtc_cm properties and the request parameters of the work item OSLC resources.
package com.ibm.team.workitem.common.internal.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class RTCIdentifiers {

	public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$

	public static final Property APPROVALS = new Property(NAMESPACE_URI, "approvals"); //$NON-NLS-1$

	public static final Property APPROVAL_APPROVAL_TASKS = new Property(NAMESPACE_URI, "approvalApprovalTasks"); //$NON-NLS-1$

	public static final Property APPROVAL_TASKS = new Property(NAMESPACE_URI, "approvalTasks"); //$NON-NLS-1$

	public static final Property APPROVAL_TASK_STATE = new Property(NAMESPACE_URI, "approvalTaskState"); //$NON-NLS-1$

	public static final Property APPROVAL_TYPE = new Property(NAMESPACE_URI, "approvalType"); //$NON-NLS-1$

	public static final Property CONTEXT_ID = new Property(NAMESPACE_URI, "contextId"); //$NON-NLS-1$

	public static final Property DELIVERABLE_PROPERTY = new Property(NAMESPACE_URI, "deliverableProperty"); //$NON-NLS-1$

	public static final Property ELEMENT_TYPE = new Property(NAMESPACE_URI, "elementType"); //$NON-NLS-1$

	public static final Property FULL_TEXT_TYPE = new Property(NAMESPACE_URI, "fullTextType"); //$NON-NLS-1$

	public static final Property INTERNAL = new Property(NAMESPACE_URI, "internal"); //$NON-NLS-1$

	public static final Property ITERATION_RESOURCE = new Property(NAMESPACE_URI, "Iteration"); //$NON-NLS-1$

	public static final Property LINK_ATTACHMENT = new Property(NAMESPACE_URI, "linkAttachment"); //$NON-NLS-1$

	public static final Property LINK_FILESYSTEM_CHANGE_SET = new Property(NAMESPACE_URI, "linkFilesystemChangeSet"); //$NON-NLS-1$

	public static final Property LINK_TESTSUITE = new Property(NAMESPACE_URI, "linkTestsuite"); //$NON-NLS-1$

	public static final Property PARAM_CONTEXT = new Property("_context"); //$NON-NLS-1$

	public static final Property PARAM_ECLIPSE_HOVER_OVERRIDE = new Property("_eclipseHoverOverride"); //$NON-NLS-1$

	public static final Property PARAM_ITEM_TYPE = new Property("_itemType"); //$NON-NLS-1$

	public static final Property PARAM_LAST_READ_CHANGE_TIME = new Property("_lastReadChangeTime"); //$NON-NLS-1$

	public static final Property PARAM_NON_TRUNCATION_TIME = new Property("_nonTruncationTime"); //$NON-NLS-1$

	public static final Property PARAM_PAGE_SEQUENCE = new Property("_pageSequence"); //$NON-NLS-1$

	public static final Property PARAM_RESULT_TOKEN = new Property("_resultToken"); //$NON-NLS-1$

	public static final Property PARAM_START_INDEX = new Property("_startIndex"); //$NON-NLS-1$

	public static final Property PARAM_SUBTYPE_ID = new Property("_subtypeId"); //$NON-NLS-1$

	public static final Property PROGRESS_TRACKING = new Property(NAMESPACE_URI, "progressTracking"); //$NON-NLS-1$

	public static final Property PROJECT_AREA = new Property(NAMESPACE_URI, "projectArea"); //$NON-NLS-1$

	public static final Property PROJECT_AREA_RESOURCE = new Property(NAMESPACE_URI, "ProjectArea"); //$NON-NLS-1$

	public static final Property REPOSITORY = new Property(NAMESPACE_URI, "repository"); //$NON-NLS-1$

	public static final Property RESOLUTION = new Property(NAMESPACE_URI, "resolution"); //$NON-NLS-1$

	public static final Property STATE = new Property(NAMESPACE_URI, "state"); //$NON-NLS-1$

	public static final Property TEAM_AREA_RESOURCE = new Property(NAMESPACE_URI, "TeamArea"); //$NON-NLS-1$

	public static final Property TIME_SHEET = new Property(NAMESPACE_URI, "timeSheet"); //$NON-NLS-1$

	public static final Property TIME_SHEET_ENTRY_RESOURCE = new Property(NAMESPACE_URI, "TimeSheetEntry"); //$NON-NLS-1$

	public static final Property TYPE = new Property(NAMESPACE_URI, "type"); //$NON-NLS-1$

	public static final Property WORK_ITEM_RESOURCE = new Property(NAMESPACE_URI, "WorkItem"); //$NON-NLS-1$
}
