// Stand-in for the host platform's work item model: a file attached to work items, by name and number.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * A file attached to work items, read by name, number, content and creator; here every profile
 * constant is the full profile.
 */
public interface IAttachment extends IAuditable, IAttachmentHandle, IProjectScoped {

	String getName();

	int getId();


	IProjectAreaHandle getProjectArea();

	boolean isNewItem();



	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.ItemProxy.type(com.ibm.team.workitem.common.internal.model.impl.AttachmentImpl.class, "Attachment", "com.ibm.team.workitem"), IAttachmentHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	com.ibm.team.repository.common.IContent getContent();

	ItemProfile<IAttachment> DEFAULT_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	String ID_PROPERTY = "id"; //$NON-NLS-1$

	String NAME_PROPERTY = "name"; //$NON-NLS-1$

	ItemProfile<IAttachment> SMALL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);
	ItemProfile<IAttachment> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	void setName(String name);

	void setDescription(String description);

	void setContent(com.ibm.team.repository.common.IContent content);

	IContributorHandle getCreator();

	Object getCreationDate();

	String getDescription();
}
