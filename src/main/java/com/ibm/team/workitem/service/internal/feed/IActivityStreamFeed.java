package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keys and values that change events store in their string extensions for the activity stream
 * feed.
 */
public interface IActivityStreamFeed {
	/** ID under which all strings extensions providing the attributes of the change events are stored */
	String STRING_EXTENSION_ATTRIBUTES = "attributes"; //$NON-NLS-1$
	/**  ID under which the activity types of the activities generating the change events are stored */
	String STRING_EXTENSION_TYPE_ID = "activityType"; //$NON-NLS-1$
	/** The ID of the string extension where the new state of a resolve action will be stored */
	String STRING_EXTENSION_TARGET = "target"; //$NON-NLS-1$
	/** The resolution of a change to the approvals attribute will be stored here.
	 * The value can be <PersonHandle>#<ApprovalType> 
	 */
	String STRING_EXTENSION_TARGET_APPROVALS = "approvals"; //$NON-NLS-1$
	/**
	 * Keeps the tracked  work item attributes. The defining bundle for 
	 * each of the attribute keys is not resolved/checked.
	 */
	Set<String> TRACKED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(
					IWorkItem.SUMMARY_PROPERTY,
					IWorkItem.DESCRIPTION_PROPERTY,
					IWorkItem.COMMENTS_PROPERTY, 
					IWorkItem.STATE_PROPERTY,
					IWorkItem.RESOLUTION_PROPERTY, 
					IWorkItem.APPROVALS_PROPERTY,
					IWorkItem.OWNER_PROPERTY,
					IWorkItem.SUBSCRIPTIONS_PROPERTY
					)));
}
