// Stand-in for the host platform's work item model: a file attached to work items, by name and number.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.process.common.IProjectAreaHandle;

public interface IAttachment extends IAuditable {

	String getName();

	int getId();

	Object SMALL_PROFILE = null;

	IProjectAreaHandle getProjectArea();

	boolean isNewItem();

	Object FULL_PROFILE = null;


	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("Attachment", "com.ibm.team.workitem"), IAttachmentHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	com.ibm.team.repository.common.IContent getContent();

	Object DEFAULT_PROFILE = null;
}
