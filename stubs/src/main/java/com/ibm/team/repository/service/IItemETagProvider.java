// Stand-in for the host platform's IItemETagProvider: gives the entity tag of an item for an HTTP response or request.
package com.ibm.team.repository.service;

import javax.servlet.http.HttpServletRequest;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemETagProvider {

	/** The entity tag to send with a response that carries the item. */
	String getETagForResponse(HttpServletRequest request, IItem item) throws TeamRepositoryException;

	/** The entity tag to compare with a request's If-Match for the item. */
	String getETagForRequest(HttpServletRequest request, IItem item) throws TeamRepositoryException;
}
