package com.ibm.team.workitem.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Server-side query API; the find methods return descriptors loaded with the given item profile.
 */
public interface IQueryServer  extends IQueryCommon {

	/**
	 * Returns the resolved results of a saved query.
	 *  
	 * @param queryId
	 * @param profile
	 * @return the IQueryResult for that query
	 */
	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedResultsByToken(UUID queryId, ItemProfile<T> profile);


	/**
	 * Get the counts for a set of groups.
	 * 
	 * @param projectAreaToSearch
	 * @param queryString
	 * @param identifiers
	 * @throws TeamRepositoryException
	 */
	public List<IGroupCount> getWorkItemGroupCounts(IProjectAreaHandle projectAreaToSearch, String queryString, List<UUID> identifiers) throws TeamRepositoryException;	
	
	/**
	 * Returns the list of shared queries of a project.
	 * @param accesses
	 * @param projectArea
	 * @param name
	 * @param property
	 * @param includeArchived
	 * @param profile
	 * @param monitor
	 */
	public List<IQueryDescriptor> findSharedQueries2(List<? extends IAuditableHandle> accesses, IProjectAreaHandle projectArea, String name, List<String> property, boolean includeArchived, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor)
		throws TeamRepositoryException;

	/**
	 * Returns the list of queries owned by a specific user.
	 * @param contributor
	 * @param projectArea
	 * @param name
	 * @param property
	 * @param includeArchived
	 * @param profile
	 * @param monitor
	 */
	public List<IQueryDescriptor> findPersonalQueries2(IContributorHandle contributor, IProjectAreaHandle projectArea, String name, List<String> property, boolean includeArchived, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor)
		throws TeamRepositoryException;

	/**
	 * @param name
	 * @param description
	 * @param expr
	 * @return the query
	 */
	public IQueryDescriptor createInternalQuery(String name, String description, Expression expr);
	
	/**
	 * @param query
	 * @return the query
	 */
	public IQueryDescriptor saveInternalQuery(IQueryDescriptor query, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * @param deletedQuery
	 */
	public void deleteInternalQuery(IQueryDescriptorHandle deletedQuery, IProgressMonitor monitor) throws TeamRepositoryException;
	
}
