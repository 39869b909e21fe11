// Stand-in for the host platform's IAttributeDeserializer: sets one attribute of web items from JSON values.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.Collection;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;

public interface IAttributeDeserializer<T> {

	String getIdentifier();

	Collection<ItemType> getApplicableItemTypes();

	void deserializeValues(JSONArray values, List<T> to) throws TeamRepositoryException;
}
