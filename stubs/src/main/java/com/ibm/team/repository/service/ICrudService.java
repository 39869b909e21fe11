// Stand-in for the host platform's ICrudService: a service that reads, creates, updates and deletes the items of its item types at their resource locations (resource/itemOid/<type>/<id>), with the serializer and deserializer that turn them into and from HTTP.
package com.ibm.team.repository.service;

import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ICrudService {

	IItemHandle getItemHandle(Location location) throws TeamRepositoryException;

	IItem readItem(IItemHandle handle, Map<String, String[]> requestParameters) throws TeamRepositoryException;

	List<IItem> readItemCol(IItemType itemType, Map<String, String[]> requestParameters) throws UnsupportedOperationException, TeamRepositoryException;

	IItemHandle createItem(IItem transientItem, Map<String, String[]> requestParameters) throws TeamRepositoryException;

	IItemHandle updateItem(IItem workingCopy, Map<String, String[]> requestParameters) throws TeamRepositoryException;

	void deleteItem(IItemHandle handle, Map<String, String[]> requestParameters) throws TeamRepositoryException;

	ICrudSerializer getSerializer();

	ICrudDeserializer getDeserializer();
}
