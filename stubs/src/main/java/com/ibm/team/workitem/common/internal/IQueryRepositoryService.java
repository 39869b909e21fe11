// Stand-in for the host platform's IQueryRepositoryService: the query service of the work item component (run stored queries, find, save and delete query descriptors).
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import java.util.List;

public interface IQueryRepositoryService {

	void deleteInternalQuery(IQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException;

	IQueryDescriptor saveInternalQuery(IQueryDescriptor descriptorWorkingCopy) throws TeamRepositoryException;

	IGroupCount[] fetchWorkItemGroupCounts(IProjectAreaHandle projectArea, String attributeIdentifier, UUID[] itemIds) throws TeamRepositoryException;

	List<IQueryDescriptor> findPersonalQueries2(IContributorHandle creator, IProjectAreaHandle projectAreaHandle, String type, String[] tags, boolean internal, ItemProfile<IQueryDescriptor> profile) throws TeamRepositoryException;

	List<IQueryDescriptor> findSharedQueries2(IAuditableHandle[] sharingTargets, IProjectAreaHandle projectAreaHandle, String type, String[] tags, boolean internal, ItemProfile<IQueryDescriptor> profile) throws TeamRepositoryException;

	/** Runs the query's expression: a page of its results from the start index (limit 0: the default limit). */
	com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage fetchQueryResults(IQueryDescriptor query, int startIndex, int pageSize, int limit) throws TeamRepositoryException;

	/** Saves the query descriptor (advised by its process area); the response holds the saved descriptor. */
	com.ibm.team.process.common.advice.IItemsResponse save(IQueryDescriptor descriptorWorkingCopy) throws TeamRepositoryException;

	com.ibm.team.process.common.advice.IOperationReport delete(IQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException;

	int count(IQueryDescriptor query) throws TeamRepositoryException;

	IGroupCount[] fetchGroupCounts(IQueryDescriptor queryDescriptor, String attributeIdentifier) throws TeamRepositoryException;

	/** The page of an earlier result that the token names, from the first index. */
	com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage fetchMore(UUID token, int firstArrayIndex, int number) throws TeamRepositoryException;
}
