// Stand-in for the host platform's IMigrationDataStore: where a migration keeps items whose save it defers, and the unknown properties of imported items.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IMigrationDataStore {

	void storeDeferredItem(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException;

	IUnknownProperties fetchUnknownProperties(IItemHandle item) throws TeamRepositoryException;

	/** The properties stored under the key; ItemNotFoundException where none are. */
	IArbitraryProperties fetchArbitraryProperties(String key) throws TeamRepositoryException;

	void storeArbitraryProperties(String key, IArbitraryProperties properties) throws TeamRepositoryException;

	/** Keeps an exported item of a type that the current model does not know. */
	void storeUnknownItem(IDynamicItem item) throws TeamRepositoryException;
}
