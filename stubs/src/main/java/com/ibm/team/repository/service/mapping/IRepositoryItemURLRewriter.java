// Stand-in for the host platform's repository service: rewrites the links in an item's text when it is saved and fetched.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemURLRewriter<T extends IItem> {

	void rewriteItemOnSave(IJPIMappingService jService, T item) throws TeamRepositoryException;

	void rewriteItemOnFetch(IJPIMappingService jService, T item) throws TeamRepositoryException;
}
