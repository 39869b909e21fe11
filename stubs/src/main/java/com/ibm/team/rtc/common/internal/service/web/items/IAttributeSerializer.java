// Stand-in for the host platform's IAttributeSerializer: writes one attribute of web items, one value per item.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.Collection;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAttributeSerializer<T> {

	String getIdentifier();

	Collection<ItemType> getApplicableItemTypes();

	void insertValues(List<T> items, JSONCollection to) throws TeamRepositoryException;
}
