// Stand-in for the host platform's IRepositoryItemService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.model.IAttachmentHandle;

public interface IRepositoryItemService {
	String[] COMPLETE = new String[] { "*" }; //$NON-NLS-1$

	com.ibm.team.repository.common.IItem fetchItem(IItemHandle arg0, String[] arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	com.ibm.team.repository.common.IItem[] fetchItems(IItemHandle[] arg0, String[] arg1);

	com.ibm.team.repository.common.IFetchResult fetchItemsPermissionAware(IItemHandle[] arg0, String[] arg1);

	Object saveItem(IAuditable arg0) throws com.ibm.team.repository.common.TeamRepositoryException;

	void deleteItem(IItemHandle arg0);

	IAuditableHandle[] fetchAllStates(IAuditableHandle arg0);

	IAuditable fetchState(IAuditableHandle arg0, String[] arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	boolean itemExists(IItemHandle arg0);

	com.ibm.team.repository.common.IRepositoryRoot getRepositoryRoot() throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The items of the type deleted between the times. */
	com.ibm.team.repository.service.IItemQueryResult fetchDeletedItems(com.ibm.team.repository.common.IItemType itemType, java.sql.Timestamp from, java.sql.Timestamp until) throws com.ibm.team.repository.common.TeamRepositoryException;
}
