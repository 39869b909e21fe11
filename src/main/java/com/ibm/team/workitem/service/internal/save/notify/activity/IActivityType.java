package com.ibm.team.workitem.service.internal.save.notify.activity;

import com.ibm.team.workitem.common.model.IWorkItem;

/**
 * Activity type interface to encapsulate differences in the content of activity feeds
 */
public interface IActivityType
{
	/**
	 * Maximum length of preview string
	 */
	int PREVIEW_MAX_SIZE = 160;

	/**
	 * Create the activity title
	 * @param object ; the work item
	 * @param target ; target object information
	 * @return the activity title
	 */
	String getTitle(IWorkItem object, String target);

	/**
	 * Create the activity preview(s)
	 * @param workItem ; the work item
	 * @param target ; target object information
	 * @return the activity preview
	 */
	String getPreview(IWorkItem workItem, String target);
}
