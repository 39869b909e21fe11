// Stand-in for the host platform's IChangeEvent: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IChangeEvent extends IItem, IChangeEventHandle, IExtensibleItem {

	IItemType ITEM_TYPE = IItemType.ItemHandles.register(ItemProxy.type(IChangeEvent.class, "ChangeEvent", "com.ibm.team.repository"), IChangeEventHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$

	IFactory FACTORY = new IFactory() {
		public IChangeEvent newInstance(IItemHandle item) {
			IChangeEvent event = ItemProxy.create(IChangeEvent.class, ITEM_TYPE);
			event.setItem(item);
			return event;
		}
	};

	public interface IFactory {
		IChangeEvent newInstance(IItemHandle item);
	}

	String getCategory();

	void setCategory(String category);

	UUID getContextId();

	void setContextId(UUID contextId);

	IItemHandle getItem();

	void setItem(IItemHandle item);

	com.ibm.team.process.common.IProcessAreaHandle getProcessArea();

	void setProcessArea(com.ibm.team.process.common.IProcessAreaHandle processArea);

	java.sql.Timestamp getTime();

	void setTime(java.sql.Timestamp time);

	IContributorHandle getModifiedBy();

	void setModifiedBy(IContributorHandle modifiedBy);

	IContributorHandle getAuthor();

	void setAuthor(IContributorHandle author);

	java.util.List<IContributorHandle> getContributors();

	void setContributors(java.util.List<? extends IContributorHandle> contributors);

	String getTitle();

	void setTitle(String title);

	String getDescription();

	void setDescription(String description);

	String getPriority();

	void setPriority(String priority);

	Object getWorkingCopy();

	void setOwnerNamespace(Object arg0);

	java.sql.Timestamp getExpiration();

	void setExpiration(java.sql.Timestamp expiration);

	/** When this state of the change event was saved. */
	java.util.Date modified();
}
