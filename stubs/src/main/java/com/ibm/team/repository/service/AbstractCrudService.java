// Stand-in for the host platform's AbstractCrudService: the base of a CRUD service; finds the item that a
// location names and reads it through the repository item service; a collection read is not supported.
package com.ibm.team.repository.service;

import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractCrudService extends AbstractService implements ICrudService {

	protected abstract IRepositoryItemService getItemService();

	/** The handle of an item location by item id; null for others (a named location). */
	public IItemHandle getItemHandle(Location location) throws TeamRepositoryException {
		return location.getItemHandle();
	}

	public IItem readItem(IItemHandle handle, Map<String, String[]> requestParameters) throws TeamRepositoryException {
		return getItemService().fetchItem(handle, null);
	}

	public List<IItem> readItemCol(IItemType itemType, Map<String, String[]> requestParameters) throws UnsupportedOperationException, TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public ICrudSerializer getSerializer() {
		return new BaseCrudSerializer(this, getRequestRepositoryURL()) {
		};
	}

	public ICrudDeserializer getDeserializer() {
		return new BaseCrudDeserializer(this) {
		};
	}
}
