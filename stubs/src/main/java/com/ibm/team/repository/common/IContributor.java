// Stand-in for the host platform's IContributor: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IContributor extends IAuditable, IContributorHandle {

	IItemType ITEM_TYPE = IItemType.ItemHandles.register(IItemType.IRegistry.INSTANCE.getItemType("Contributor", "com.ibm.team.repository"), IContributorHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	String getEmailAddress();

	String getName();

	boolean isArchived();

	String NAME_PROPERTY = null;
	String getUserId();

	String USERID_PROPERTY = "userId"; //$NON-NLS-1$

	IContributorDetailsHandle getDetails();

	void setName(String name);

	void setUserId(String userId);

	void setEmailAddress(String emailAddress);
}
