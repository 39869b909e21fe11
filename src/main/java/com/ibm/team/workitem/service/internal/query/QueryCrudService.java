/*
 * Exposes query descriptors through the repository CRUD framework as read-only: create, update and
 * delete all throw UnsupportedOperationException. A read is answered from CALM query definitions
 * when the handle is a query descriptor with the CALM global identifier; every other read, or a
 * CALM lookup that yields nothing, goes to the inherited lookup. Results are serialized by a
 * ResultSetSerializer built from services obtained through the framework.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractCrudService;
import com.ibm.team.repository.service.ICrudSerializer;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.rest.IQueryRestService;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.query.CALMQueries;
import com.ibm.team.workitem.service.internal.rest.query.CALMQuery;

import java.util.Map;

public class QueryCrudService extends AbstractCrudService {
	/**
	 * A new serializer is built on each call, wired with this service, the request's repository
	 * URL and four looked-up services.
	 */
	public ICrudSerializer getSerializer() {
		return new ResultSetSerializer(getAuditableCommon(), getWorkItemServer(), getQueryServer(), getQueryRestService(),
				this, getRequestRepositoryURL());
	}

	protected IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	public IItemHandle createItem(IItem transientItem, Map<String, String[]> requestParameters)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public IItemHandle updateItem(IItem transientItem, Map<String, String[]> requestParameters)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void deleteItem(IItemHandle item, Map<String, String[]> requestParameters) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both conditions must hold for the CALM path: the item type is compared by identity and the
	 * id must equal CALMQuery.GLOBAL_IDENTIFIER, so a query descriptor handle with any other UUID
	 * goes straight to the inherited read.
	 */
	@Override
	public IItem readItem(IItemHandle handle, Map<String, String[]> requestParameters) throws TeamRepositoryException {
		if (handle.getItemType() == IQueryDescriptor.ITEM_TYPE
				&& handle.getItemId().equals(CALMQuery.GLOBAL_IDENTIFIER)) {
			String calmQueryId = getFirst(requestParameters, "itemId");
			String projectAreaId = getFirst(requestParameters, "projectAreaItemId");
			if (calmQueryId != null && projectAreaId != null) {
				// An IllegalArgumentException from the CALM lookup is treated like a missing
				// parameter or a null result: the read falls through to the superclass instead of
				// failing.
				try {
					CALMQuery calmQuery = CALMQueries.getCALMQuery(calmQueryId, projectAreaId);
					if (calmQuery != null) {
						return calmQuery.createQueryDescriptor();
					}
				} catch (IllegalArgumentException e) {
				}
			}
		}
		return super.readItem(handle, requestParameters);
	}

	/**
	 * Returns the first value for the key, or null when the key is absent or maps to an empty
	 * array; any further values are ignored.
	 */
	private static String getFirst(Map<String, String[]> requestParameters, String key) {
		String[] ids = requestParameters.get(key);
		if (ids != null && ids.length > 0) {
			return ids[0];
		} else {
			return null;
		}
	}

	private IAuditableCommon getAuditableCommon() {
		return (IAuditableCommon) getService(IAuditableServer.class);
	}

	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}

	private IQueryServer getQueryServer() {
		return (IQueryServer) getService(IQueryServer.class);
	}

	private IQueryRestService getQueryRestService() {
		return (IQueryRestService) getService(IQueryRestService.class);
	}
}
