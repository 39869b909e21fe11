// Stand-in for the host platform's IContributorDetails: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IContributorDetails extends IAuditable, IContributorDetailsHandle {

	IContent getPhoto();

	String getLargeStringExtension(String key);

	/** Details items are made with IItemType.createItem(). */
	IItemType ITEM_TYPE = IItemType.ItemHandles.register(ItemProxy.type(IContributorDetails.class, "ContributorDetails", "com.ibm.team.repository"), IContributorDetailsHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	void setBooleanExtension(String key, boolean value);

	boolean getBooleanExtension(String key);

	/**
	 * This default stores nothing, though ItemProxy keeps the value; the platform's items keep
	 * large string extensions.
	 */
	default void setLargeStringExtension(String key, String value) {
	}
}
