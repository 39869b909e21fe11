// Stand-in for the host platform's work item model: a work item, with its attribute ids and the properties the service reads.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;

public interface IWorkItem extends IAuditable {

	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("WorkItem", "com.ibm.team.workitem"); //$NON-NLS-1$ //$NON-NLS-2$

	String SUMMARY_PROPERTY = "summary"; //$NON-NLS-1$
	String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$
	String COMMENTS_PROPERTY = "comments"; //$NON-NLS-1$
	String STATE_PROPERTY = "state"; //$NON-NLS-1$
	String APPROVAL_DESCRIPTORS_PROPERTY = "approvalDescriptors"; //$NON-NLS-1$

	/** Whether the property holds a value (for a list: at least one element). */
	boolean isPropertySet(String property);

	IComments getComments();

	Identifier<IState> getState2();

	Identifier<IResolution> getResolution2();

	IApprovals getApprovals();
}
