/*
 * Initializes the query component when a new repository is created. The hook has an empty body, so
 * it creates no repository state.
 */
package com.ibm.team.workitem.service.internal.model.database;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;
import com.ibm.team.repository.service.IRepositoryInitializerContext;

public class QueryRepositoryInitializer extends AbstractRepositoryComponentInitializer {

	public void initializeNewRepository(IRepositoryInitializerContext initializerContext) throws TeamRepositoryException {
	}
}
