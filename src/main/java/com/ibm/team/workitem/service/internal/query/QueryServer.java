/*
 * Serves work item query operations on the server by extending QueryCommon with lookups in the
 * service context. The constructor resolves the auditable server and registers the instance with
 * IInternalServerLibraries under IQueryServer, so other server code can find it there. Query
 * searches, group counts and internal-query save and delete go to the query repository service
 * after Java lists are converted to arrays. Admin save and delete go straight to
 * IRepositoryItemService. Several methods accept a progress monitor but pass it to none of the
 * services called here.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.query.QueryCommon;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.IInternalServerLibraries;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Server-side implementation of IQueryServer
 */
public class QueryServer extends QueryCommon implements IQueryServer {

    /**
     * Held so that getAuditableCommon can give the server-side auditable service to QueryCommon
     * code.
     */
    private final IAuditableServer fAuditableServer;
	
	public QueryServer(ICommonServiceContext serviceContext) {
		super(serviceContext);
	
        fAuditableServer = (IAuditableServer)getServiceContext().getService(IAuditableServer.class);
        
        // Maintain IQueryServer as an internal service
        IInternalServerLibraries libraries = (IInternalServerLibraries) getServiceContext().getService(IInternalServerLibraries.class);
        // Registration happens inside the constructor, so the instance is in the server libraries
        // before construction returns.
        libraries.putServerLibrary(IQueryServer.class, this);
	}

	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedResultsByToken(UUID token, ItemProfile<T> profile) {
		return getResolvedTokenResults(token, profile);
	}

	/**
	 * Delegates to IProcessServerService.execute with the runnable and key, and returns its
	 * operation report.
	 */
	protected IOperationReport executeProcessRunnable(ProcessRunnable runnable, String key, IProgressMonitor monitor) throws TeamRepositoryException {
        IProcessServerService processService = getService(IProcessServerService.class);
        return processService.execute(runnable, key);
	}

	/**
	 * The unchecked cast relies on the service context returning an instance of the requested
	 * class. Because of erasure, a mismatch shows up as a ClassCastException where the caller
	 * assigns the result, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> service) {
		return (T) getServiceContext().getService(service);
	}
	
	@Override
	public IAuditableCommon getAuditableCommon() {
	    return fAuditableServer;
	}
	
    /**
     * Saves the descriptor directly through IRepositoryItemService rather than through the query
     * repository service, and casts the saved copy it returns to IQueryDescriptor.
     */
    public IQueryDescriptor adminSave(IQueryDescriptor workingCopy) throws TeamRepositoryException 
    {
        final IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        return (IQueryDescriptor)repositoryItemService.saveItem(workingCopy);
    }
    
    public void adminDelete(IQueryDescriptorHandle queryDescriptorHandle) throws TeamRepositoryException 
    {
        final IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        repositoryItemService.deleteItem(queryDescriptorHandle);
    }
    
    @Override
    public List<IGroupCount> getWorkItemGroupCounts(IProjectAreaHandle projectArea, String groupByQuery, List<UUID> workItemIDs)
    		throws TeamRepositoryException 
    {
    	// The ID list is copied into an array for the repository call, and Arrays.asList wraps the
    	// returned array as a fixed-size list. A null workItemIDs fails with NullPointerException.
    	return Arrays.asList(getQueryRepositoryService().fetchWorkItemGroupCounts(projectArea, groupByQuery, workItemIDs.toArray(new UUID[workItemIDs.size()])));
    }

    @Override
    public List<IQueryDescriptor> findSharedQueries2(List<? extends IAuditableHandle> sharingTargets,
			IProjectAreaHandle projectArea, String type, List<String> tags, boolean includeCustomQueries, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) 
			throws TeamRepositoryException 
    {
    	// sharingTargets must be non-null because it is always converted to an array. A null tags
    	// list is passed on as a null array, not an empty one.
    	return getQueryRepositoryService().findSharedQueries2(sharingTargets.toArray(new IAuditableHandle[sharingTargets.size()]), projectArea, type, tags != null ? tags.toArray(new String[tags.size()]) : null, includeCustomQueries, profile);
    }
    
	@Override
	public List<IQueryDescriptor> findPersonalQueries2(IContributorHandle owner, IProjectAreaHandle projectAreaHandle,
			String queryType, List<String> tags, boolean includeCustomData, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor)
				throws TeamRepositoryException 
	{
    	// As in findSharedQueries2, a null tags list is passed on as null rather than as an empty
    	// array.
    	return getQueryRepositoryService().findPersonalQueries2(owner, projectAreaHandle, queryType, tags != null ? tags.toArray(new String[tags.size()]) : null, includeCustomData, profile);
	}

	@Override
	public IQueryDescriptor createInternalQuery(String dialect, String name, Expression predicate) {
		// null is passed as the first argument to QueryCommon.createQuery.
		IQueryDescriptor queryDescriptor = super.createQuery(null, dialect, name, predicate);
		// The existing tags are parsed as a separated list so that the internal-query marker is
		// appended to them rather than replacing them.
		SeparatedStringList stringList = new SeparatedStringList(queryDescriptor.getTags());
		stringList.add("com.ibm.team.qp.internalQuery"); //$NON-NLS-1$
		queryDescriptor.setTags(stringList.getSeparatedString());
		return queryDescriptor;
	}
	
	@Override
	public IQueryDescriptor saveInternalQuery(IQueryDescriptor queryDescriptor, IProgressMonitor monitor)
			throws TeamRepositoryException {
	    return getQueryRepositoryService().saveInternalQuery(queryDescriptor);
	}
	
	@Override
	public void deleteInternalQuery(IQueryDescriptorHandle queryDescriptorHandle, IProgressMonitor monitor)
			throws TeamRepositoryException {
	    getQueryRepositoryService().deleteInternalQuery(queryDescriptorHandle);
	}
}
