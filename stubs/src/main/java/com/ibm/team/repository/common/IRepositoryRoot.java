// Stand-in for the host platform's IRepositoryRoot: the item that stands for the repository itself, with its name.
package com.ibm.team.repository.common;

public interface IRepositoryRoot extends IAuditable {

	IItemType ITEM_TYPE = ItemProxy.type(IRepositoryRoot.class, "RepositoryRoot", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$

	String getName();
}
