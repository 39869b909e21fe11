// Stand-in for the host platform's IItemResolver: reads web items of its item types from their handles, one per handle.
package com.ibm.team.rtc.common.internal.service.web.items;

import java.util.Collection;
import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemResolver<T> {

	Collection<String> getApplicableItemTypeIds();

	List<T> readItems(List<Handle> handles, Collection<AttributeInfo> attributes, boolean write) throws TeamRepositoryException;
}
