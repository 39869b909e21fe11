package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.QueryIterator.ReadMode;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SerializationException;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.Term.Operator;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.internal.expression.ASTExpression;
import com.ibm.team.workitem.common.internal.expression.Scores;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel;
import com.ibm.team.workitem.common.internal.query.IExportDescriptor;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.query.query.BaseAssociationQueryModel.ManyAssociationQueryModel;
import com.ibm.team.workitem.common.internal.query.query.BaseQueryDescriptorQueryModel.QueryDescriptorQueryModel;
import com.ibm.team.workitem.common.internal.query.rcp.dto.ExportDescriptor;
import com.ibm.team.workitem.common.internal.query.rcp.dto.GroupCount;
import com.ibm.team.workitem.common.internal.query.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.query.rcp.dto.Result;
import com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryType;
import com.ibm.team.workitem.common.query.QueryTypeRegistry;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class backing a query service that forms the UI layer interface with the core query engine.
 * 
 * There are three main aspects to the functionality:
 * 
 * <ol>
 * <li>Perform a query to retrieve the results
 * <li>Obtain grouping counts for an attribute
 * <li>CRUD of IQueryDescriptor objects stored in the repository
 * </ol>
 * 
 */

public class QueryRepositoryService extends AbstractService
	implements IQueryRepositoryService {

	/*
	 * Tag marking internal queries that were saved without a project area.
	 */
	public static final String NO_PROJECT_INTERNAL_QUERY_TAG = "com.ibm.team.qp.noproject"; //$NON-NLS-1$
	
	/*
	 * Configuration property names
	 */
	private static final String CONFIG_PARAMETER_RESULTSET_LIMIT = "resultset.limit"; //$NON-NLS-1$
	private static final String CONFIG_PARAMETER_FULLTEXT_LIMIT = "fulltext.merge.limit"; //$NON-NLS-1$
	private static final String CONFIG_PARAMETER_MAX_QUERY_TIME = "max.query.time";  //$NON-NLS-1$
	

	private LRUCache<UUID> fCachedResults;
	
     /**
      * Keys of the distributed cache are stored as their UUID strings and parsed back on read.
      */
     public static class UUIDKeySerializer implements IDistributedMap.Serializer<UUID, String> {
		@Override
		public UUID deserialize(String string) {
			return UUID.valueOf(string);
		} 
		@Override
		public String serialize(UUID key) {
			return key.getUuidValue();
		} 
    }

	@Override
	protected void activate() {
		IDistributedOperationService distributedOperationService = getDistributedOperationService();		
		try {
			// The cache name is derived from the class, so every instance of this service shares
			// one distributed cache.
			fCachedResults = new LRUCache<UUID>(-1, distributedOperationService, this.getClass() + ".cache", new UUIDKeySerializer()); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			// Activation fails outright if the cache cannot be created.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Delete an internal query.
	 * 
	 * User must be authorized as 'JazzUsers'.
	 * @param descriptorHandle
	 * @throws TeamRepositoryException 
	 */
	@Override
	public void deleteInternalQuery(final IQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException {
		IPermissionService permissionService = getPermissionService();
		permissionService.assertPermission("JazzUsers"); //$NON-NLS-1$
		IQueryDescriptor queryDescriptor = (IQueryDescriptor) getRepositoryItemService().fetchItem(descriptorHandle, IRepositoryItemService.COMPLETE);

		// Permission checks
		if (!getAuthenticatedContributor().sameItemId(queryDescriptor.getCreator())) {
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
		}
		
	    SeparatedStringList tags = new SeparatedStringList(queryDescriptor.getTags());
	    // Only queries carrying an internal tag may be removed through this method; project
	    // queries go through delete().
	    if (!hasInternalQueryTag(tags)) {
	    	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("QueryRepositoryService.ERROR_DELETE_NOT_INTERNAL_QUERY"), queryDescriptor.getName())); //$NON-NLS-1$
	    }
	    
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);		
		transactionService.runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				getRepositoryItemService().deleteItem(descriptorHandle);
				return null;
			}
		});
	}
	
	/**
	 * Delete a project area query in a transaction.
	 * The deletion is advised by the process area of the query.
	 */
	public IOperationReport delete(final IQueryDescriptorHandle descriptorHandle) throws TeamRepositoryException {
		IPermissionService permissionService = getPermissionService();
		permissionService.assertPermission("JazzUsers"); //$NON-NLS-1$
		return (IOperationReport)this.runInTransaction(false, new ITransactionRunnable<IOperationReport>() {
			public IOperationReport run() throws TeamRepositoryException {

			// If query is predefined, we will not allow it to be deleted
			try{
				 // A missing descriptor skips the predefined check, but the delete operation still
				 // runs.
				 IQueryDescriptor previousDescriptor =
						 (IQueryDescriptor) getRepositoryItemService().fetchItem(descriptorHandle, IRepositoryItemService.COMPLETE);
				 assertPredefinedQueryPermission(previousDescriptor);
			} catch (ItemNotFoundException ie) {
				// ignore
			}
				QueryDescriptorDeleteOperation operation = new QueryDescriptorDeleteOperation(descriptorHandle, QueryRepositoryService.this);
				operation.initialize();
				return runOperation(operation);
			}
		});
	}
	
	/**
	 * Save an internal query. The working copy is written to the repository. The saved query is
	 * returned.
	 * 
	 * The caller must be authorized with 'JazzUsers' but other permissions are determined based on
	 * the query's properties.
	 */
	@Override
	public IQueryDescriptor saveInternalQuery(final IQueryDescriptor descriptorWorkingCopy) throws TeamRepositoryException {

		IPermissionService permissionService = getPermissionService();
		permissionService.assertPermission("JazzUsers"); //$NON-NLS-1$
		
		// For new internal queries the creator is always overwritten with the caller, whatever the
		// client sent.
		if (descriptorWorkingCopy.isNewItem()) {
			// force the creator of the query to the authenticated user
			((QueryDescriptor) descriptorWorkingCopy).setCreator(getAuthenticatedContributor());
		}
		
		// Saving a query whose creator is someone else additionally requires JazzAdmins.
		if (!getAuthenticatedContributor().sameItemId(descriptorWorkingCopy.getCreator())) {
			// Query is not for the contributor creating it.
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
		}
		
		// Internal queries are required to have an internal query tag.
	    SeparatedStringList tags = new SeparatedStringList(descriptorWorkingCopy.getTags());
	    // An internal query is recognised only by a tag containing "com.ibm.team.qp."; without one
	    // the save is rejected.
	    if (!hasInternalQueryTag(tags)) {
	    	throw new TeamRepositoryException(NLS.bind(Messages.getClientString("QueryRepositoryService.ERROR_SAVE_NOT_INTERNAL_QUERY"), descriptorWorkingCopy.getName())); //$NON-NLS-1$
	    }
	    
	    // An internal query with no project area is attached to any project area that can be
	    // found. It is then tagged so that project-scoped lookups skip it (see
	    // createProjectAreaPredicate).
	    if (descriptorWorkingCopy.getProjectArea() == null) {
	    	descriptorWorkingCopy.setProjectArea(findSomeProjectArea());
	    	if (!tags.contains(NO_PROJECT_INTERNAL_QUERY_TAG)) {
	    		tags.add(NO_PROJECT_INTERNAL_QUERY_TAG);
	    	}
	    }
	    // The tags are written back on every save, including when the list did not change.
	    descriptorWorkingCopy.setTags(tags.getSeparatedString());
		
		// verify that the necessary fields are set (and the expressions can be
		// serialized).
		validate(descriptorWorkingCopy, true);
		
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);		
		
		return (IQueryDescriptor) transactionService.runInTransaction(false, new ITransactionRunnable<IQueryDescriptor>() {
			public IQueryDescriptor run() throws TeamRepositoryException {
				return (IQueryDescriptor) getRepositoryItemService().saveItem(descriptorWorkingCopy);
			}
		});
	}
	
	/**
	 * Save a query. The working copy is written to the repository. The saved query is
	 * returned.
	 * 
	 * The caller must be authorized with 'JazzUsers' but other permissions are determined based on
	 * the query's properties.
	 * 
	 * The save is advised by the process area of the query.
	 */
	public IItemsResponse save(final IQueryDescriptor descriptorWorkingCopy) throws TeamRepositoryException {

		IPermissionService permissionService = getPermissionService();
		permissionService.assertPermission("JazzUsers"); //$NON-NLS-1$
		
		// Unlike saveInternalQuery, a creator that is already set is kept here, and the JazzAdmins
		// check is not applied.
		if (descriptorWorkingCopy.getCreator() == null) {
			// set the creator to the authenticated user if not already set
			((QueryDescriptor) descriptorWorkingCopy).setCreator(getAuthenticatedContributor());
		}
		
		// verify that the necessary fields are set (and the expressions can be
		// serialized).
		validate(descriptorWorkingCopy, false);
		
		return (IItemsResponse)this.runInTransaction(false, new ITransactionRunnable<IItemsResponse>() {
			public IItemsResponse run() throws TeamRepositoryException {

				// If query is predefined, we will not allow it to be saved
				assertPredefinedQueryPermission(descriptorWorkingCopy);
	
				IRepositoryItemService itemService = getRepositoryItemService();
				IQueryDescriptor previousDescriptor = null;
				try {
					// A null previousDescriptor tells the save operation that the item is new.
					previousDescriptor = (IQueryDescriptor) itemService.fetchItem(descriptorWorkingCopy.getItemHandle(), IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					// ignore
				}
				
				QueryDescriptorSaveOperation operation = new QueryDescriptorSaveOperation(descriptorWorkingCopy, previousDescriptor, QueryRepositoryService.this);
				operation.initialize();
				IOperationReport report = runOperation(operation);
				IItemsResponse response = ProcessCommon.createItemsResponse();
				// The client receives the item returned by the operation, not the working copy
				// that was passed in.
				response.setClientItems(new IItem[] { operation.getSavedItem() } );
				response.setOperationReport(report);
				return response;
			}
		});
	}

	/*
	 * Rejects predefined queries; they may not be saved or deleted.
	 */
	private void assertPredefinedQueryPermission(IQueryDescriptor query) throws TeamRepositoryException {
		if (PredefinedQueryRegistry.isPredefined(getAuditableServer(), query)) {
			throw new PermissionDeniedException(Messages.getClientString("QueryRepositoryService.PREDEFINED_PERMISSION_MSG"));  //$NON-NLS-1$
		}
	}
	
	private IOperationReport runOperation(AdvisableOperation operation) throws TeamOperationCanceledException, TeamRepositoryException {
		// Run the operation using the process's operation runner
		IProcessServerService processService = getProcessServerService();
		// The operation is advised by the process of its own process area, so advisors can veto
		// the change before it executes.
		return processService.getServerProcess(operation.getProcessArea()).adviseAndExecute(operation);
	}
	
	/**
	 * Fetch query results. If the query contains text search functions, the scored results are
	 * retained in the cache, keyed by their token.
	 * 
	 * @param query
	 * @param startIndex first element in the full result set to return
	 * @param pageSize length of the requested page
	 * @param limit maximum number of results in the full result set. A non-positive value indicates
	 * use the default limit.
	 * @return result page
	 */
	public ResultPage fetchQueryResults(IQueryDescriptor query, int startIndex, int pageSize, int limit) throws TeamRepositoryException {
		return fetchQueryResults2(query, null, startIndex, pageSize, limit);
	}

	/**
	 * Fetch query results. If the query contains text search functions, the scored results are
	 * retained in the cache, keyed by their token.
	 * 
	 * @param query
	 * @param variableContext not evaluated
	 * @param startIndex first element in the full result set to return
	 * @param pageSize length of the requested page
	 * @param limit maximum number of results in the full result set. A non-positive value indicates
	 * use the default limit.
	 * @return result page
	 */
	public ResultPage fetchQueryResults2(IQueryDescriptor query, Object[] variableContext, int startIndex, int pageSize, int limit) throws TeamRepositoryException {		
		Expression resolvedExpression = query.getResolvedExpression();
		IEvaluationContext context = createServerEvaluationContext(query);
		
		limit = getResultSetLimit(limit);
		ASTExpression expression = ASTTransformer.transform(resolvedExpression, context, getFullTextService(), getFullTextLimit(), null);
		// Non-empty scores mean the expression contains text search. Those results are built fully
		// in memory so they can be scored and sorted, not paged by the query service.
		if(!expression.getScores().isEmpty()) {
			Results results = createScoredResults(expression, limit, getScoreSorting(query));
			// Empty scored results are not cached, so fetchMore with their token falls through to
			// the query service.
			if (!results.isEmpty()) {
				// The cache entry lets fetchMore serve later pages from memory under the same
				// token.
				fCachedResults.cacheResult(results.getToken(), results);
			}
			return results.createResultPage(startIndex, pageSize);
		}
		
		return createResultPage(expression, startIndex, pageSize, limit);
	}
	
	private Results createScoredResults(ASTExpression expression, int limit, SortCriteria scoreSorting) throws TeamRepositoryException {
		List<Result> results = createScoredItemResults(expression, limit);
		// A null sorting keeps the order the query returned; otherwise the order is by score.
		if (scoreSorting != null) {
			results = sort(results, scoreSorting.isAscending());
		}
		return new Results(results, expression.getScores().getRawTotal());
	}

	private List<Result> createScoredItemResults(ASTExpression expression, int limit) throws TeamRepositoryException {
		// Scored results require an item query; data queries are rejected here.
		Assert.isLegal(!expression.isDataQuery());
		IItemQuery query = (IItemQuery)expression.getQuery();
		// The limit caps how many handles the iterator returns and therefore how many results are
		// cached.
		query.setResultLimit(limit);
		Object[] parameters= expression.getParameters().toArray();
		Scores scores = expression.getScores();
		UUID[] contextIds = expression.getContextIds();
		QueryIterator<IItemHandle> queryIterator = getAuditableServer().getItemQueryIterator(query, parameters, contextIds, null);
		List<Result> results = new LinkedList<Result>();
		try {
			while(queryIterator.hasNext(null)) {
				IItemHandle itemHandle = queryIterator.next(null);
				Result result = RcpFactory.eINSTANCE.createResult();
				result.setItem(itemHandle);
				result.setScore(scores.getScore(itemHandle));
				results.add(result);
			}
			return results;
		} finally {
			// The iterator is always closed, including when building a result fails.
			queryIterator.close();
		}
	}
	
	private List<Result> sort(List<Result> results, final boolean ascending) {
		// Collections.sort is stable, so results with equal scores keep their query order.
		Collections.sort(results, new Comparator<Result>() {
			public int compare(Result r1, Result r2) {
				if (ascending) {
					return Double.compare(r1.getScore(), r2.getScore());
				} else {
					return Double.compare(r2.getScore(), r1.getScore());
				}
			}
		});
		return results;
	}
	
	private ResultPage createResultPage(ASTExpression expression, int startIndex, int pageSize, int limit) throws TeamRepositoryException {
		ResultPage page = createItemResultPage(expression, startIndex, pageSize, limit);
		// A total equal to the limit means the result set was cut off at the limit, so the page's
		// total is not the real count. For example, with a limit of 1000 and 5000 matches, the
		// page reports 1000, and count(expression) supplies 5000.
		if (page.getTotal() == limit) {
			// Patch-up the total result count. Since the result set is truncated at the
			// limit, we can't know the total from this result page. In
			// this case, we'll perform a separate query to get the real total.
			page.setTotal(count(expression));
		}
		return page;
	}
	
	private ResultPage createItemResultPage(ASTExpression expression, int startIndex, int pageSize, int limit) throws TeamRepositoryException {
		Assert.isLegal(!expression.isDataQuery());
		IItemQuery query = (IItemQuery) expression.getQuery();
		query.setResultLimit(limit);
		Object[] parameters = expression.getParameters().toArray();
		
		// Why do we need to do two queries? We can't call a second query's fetchPage to get the result
		// we want. The 'limit' set on the action query causes the in-memory result set to be truncated, 
		// so we cannot ask for the correct page directly otherwise it will not be returned to us.
		IItemQueryPage actionPage;
		// A page that starts at 0 can be requested directly. Any other start needs the full result
		// set built first (page size 0), and then the requested window is fetched through its
		// token.
		if (startIndex == 0) {
			// Easy case first...
			actionPage = queryPagedItemsInContext(query, parameters, pageSize, expression.getContextIds());
		} else {
			// populate the result set with an unrestricted page length, then fetch the page requested by the caller.
			actionPage = queryPagedItemsInContext(query, parameters, 0, expression.getContextIds());
			// The token identifies the result set populated by the previous call. The requested
			// page is cut from that result set, which still holds at most 'limit' entries.
			actionPage = (IItemQueryPage) getQueryService().fetchPage(actionPage.getToken(), startIndex, pageSize);
		}

		return createResultPage(actionPage);
	}

	private IItemQueryPage queryPagedItemsInContext(IItemQuery query, Object[] parameters, int pageSize, UUID[] contextIds) throws TeamRepositoryException {
		query.setMaxQueryTime(getMaxQueryTime());
		IQueryService service = getQueryService();
		if(contextIds == null || contextIds.length == 0)
			return service.queryItems(query, parameters, pageSize);
		else
			return service.queryItemsInContext(query, parameters, pageSize, contextIds);
	}
	
	public ResultPage fetchASTResults(IItemQuery query, Object[] parameters, int startIndex, int pageSize, int limit, UUID[] contextIds) throws TeamRepositoryException {
		ASTExpression expression = new ASTExpression(query, Arrays.asList(parameters), contextIds);
		limit = getResultSetLimit(limit);
		return createResultPage(expression, startIndex, pageSize, limit);
	}

	/*
	 * Given a result token, fetch the requested page. If scored results are cached
	 * for the token, the page is taken from the cache.
	 */
	public ResultPage fetchMore(UUID token, int firstArrayIndex, int number) throws TeamRepositoryException {
		// Scored results cached under this token take precedence over the query service's own
		// paging.
		Results results = fCachedResults.getResultsFromCache(token);
		if(results != null) {
			return results.createResultPage(firstArrayIndex, number);
		}
		
		IQueryService queryService = getQueryService();
		IQueryPage actionPage = queryService.fetchPage(token, firstArrayIndex, number);
		// The cast assumes the token belongs to an item query page.
		return createResultPage((IItemQueryPage)actionPage);
	}

	/**
	 * Return the number of results this query represents.
	 * 
	 * @param query -
	 *            the query to run.
	 * @return the number of results
	 * @throws TeamRepositoryException
	 */
	public int count(IQueryDescriptor query) throws TeamRepositoryException {
		IEvaluationContext context = createServerEvaluationContext(query);
		return count(context, query.getResolvedExpression());
	}
	
	private boolean hasInternalQueryTag(SeparatedStringList tags) {
		for (Iterator<String> iterator = tags.iterator(); iterator.hasNext();) {
			String tag = iterator.next();
			// The match is a substring test, so any tag containing this prefix makes the query
			// internal.
			if (tag.contains("com.ibm.team.qp.")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
	
	private int count(IEvaluationContext context, Expression resolvedExpression) throws TeamRepositoryException {
		ASTExpression countExpression = ASTTransformer.transform(resolvedExpression, context, getFullTextService(), getFullTextLimit(), null);
		return count(countExpression);
	}
	
	private int count(ASTExpression expression) throws TeamRepositoryException {
		ASTExpression countExpression = expression.createCountStatement();
		IDataQuery countQuery = (IDataQuery)countExpression.getQuery();
		countQuery.setMaxQueryTime(getMaxQueryTime());
		Object[] parameters = countExpression.getParameters().toArray();
		
		try {
			// The count first tries an uncommitted read inside the current transaction. If
			// checkValidTransaction throws IllegalStateException, the catch below reruns the count
			// as a committed read and also passes the expression's context ids.
			checkValidTransaction(1);
			QueryIterator<Integer> queryIterator = getAuditableServer().getDataQueryIterator(countQuery, parameters, null, ReadMode.UNCOMMITTED);
			return readCount(queryIterator);

		} catch(IllegalStateException e) {
			// This fallback applies the context ids, while the uncommitted path above passes null
			// for them.
			QueryIterator<Integer> queryIterator = getAuditableServer().getDataQueryIterator(countQuery, parameters, expression.getContextIds(), ReadMode.COMMITTED);
			return readCount(queryIterator);
		}
	}

	private int readCount(QueryIterator<Integer> queryIterator) throws TeamRepositoryException {
		try {
			// A count query yields one row holding the count.
			return queryIterator.next(null);
		} finally {
			queryIterator.close();
		}
	}
	
	/**
	 * Converts a query page into an RCP result page.
	 */
	private ResultPage createResultPage(IItemQueryPage actionPage) {
		ResultPage page = initResultPage(actionPage);
		// Unscored pages carry only handles; the score is left unset.
		for (Object handle : actionPage.getItemHandles()) {
			Result result = RcpFactory.eINSTANCE.createResult();
			result.setItem((IItemHandle) handle);
			page.getResults().add(result);
		}
		return page;
	}

	private ResultPage initResultPage(IQueryPage pageResult) {
		ResultPage page = RcpFactory.eINSTANCE.createResultPage();
		page.setToken(pageResult.getToken());
		page.setTotal(pageResult.getResultSize());
		page.setTotalAvailable(pageResult.getResultSize());
		page.setSize(pageResult.getSize());
		page.setNextStartIndex(pageResult.getNextStartPosition());
		// -1 marks the estimated total as unknown.
		page.setEstimatedTotal(-1);
		return page;
	}

	private IEvaluationContext createServerEvaluationContext(IQueryDescriptor query) throws TeamRepositoryException {
		IAuditableServer server = getAuditableServer();
		IProjectAreaHandle projectArea = query.getProjectArea();
		// Context ids come from the descriptor's own project area, before any fallback replaces a
		// null project area.
		UUID[] contextIds = QueryUtils.getContextIds(projectArea);
		if (projectArea == null) {
			// try and find a project area where the contributor has permissions to use it.
			projectArea = QueryUtils.findSomeProjectArea(server, null);
		}
		return new ServerEvaluationContext(projectArea, getWorkItemServer(), contextIds);
	}
	
	/**
	 * Every newXArg() call must be followed by parameters.add in the same order, because the query
	 * binds its arguments by position. Reordering the predicate building without reordering the
	 * adds would bind values to the wrong placeholders.
	 */
	private IPredicate getSharedQueriesPredicate(IQuery query, List<Object> parameters, QueryDescriptorQueryModel queryDescriptor, IProjectAreaHandle projectAreaHandle, IAuditableHandle[] sharingTargets, String type, boolean quickplanner, String[] tags) {
		// only queries shared with at least one target
		ManyAssociationQueryModel associations = queryDescriptor.internalAssociations();
		// Only descriptors with at least one sharing association count as shared.
		IPredicate predicate = associations._isEmpty()._not();
		
		if (projectAreaHandle != null) {
			IPredicate projectAreaPredicate = createProjectAreaPredicate(queryDescriptor, query, projectAreaHandle, quickplanner, parameters);
			predicate = predicate._and(projectAreaPredicate);
		}
		
		// If showing shared queries, check that the query is not an internal query.
		// If showing Quick Planner shared queries, show only internal queries.
		IPredicate internalPredicate = createInternalPredicate(queryDescriptor, query, quickplanner, parameters);
		predicate = predicate._and(internalPredicate);
		
		if (type != null) {
			IPredicate typePredicate = queryDescriptor.queryType()._eq(query.newStringArg());
			predicate = predicate._and(typePredicate);
			parameters.add(type);
		}
		ArrayList<UUID> inputArgs = new ArrayList<UUID>();
		if (sharingTargets != null) {
			for (IAuditableHandle auditable : sharingTargets) {
				inputArgs.add(auditable.getItemId());		
			}
		}
		// With no sharing targets, or an empty array, no target filter is applied, so queries
		// shared with any target match.
		if(!inputArgs.isEmpty()) {
			final Iterator<UUID> iterator = inputArgs.iterator();
			IInListValueSource<UUID> inputSource= new IInListValueSource<UUID>(){
				public UUID next() throws TeamRepositoryException {
					return iterator.next();
				}
				public boolean hasNext() throws TeamRepositoryException {
					return iterator.hasNext();
				}};			
			// The target ids are streamed through an in-list value source. The iterator can be
			// consumed only once.
			IPredicate sharedPredicate = queryDescriptor.internalAssociations().target().itemId()._inLargeList(inputSource);
			predicate = predicate._and(sharedPredicate);
		}

		if (tags != null && tags.length > 0) {
			IPredicate queryPredicate = createTagsPredicate(queryDescriptor, query, tags, parameters);
			predicate = predicate._and(queryPredicate);
		}
		return predicate;
	}
	

	public IItemQueryPage findSharedQueries(IProjectAreaHandle projectAreaHandle, IAuditableHandle[] sharingTargets, String type) throws TeamRepositoryException {

		QueryDescriptorQueryModel model = QueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		ArrayList<Object> parameters = new ArrayList<Object>();
		
		IPredicate predicate = getSharedQueriesPredicate(query, parameters, model, projectAreaHandle, sharingTargets, type, false, null);
		query.filter(predicate);
		// Integer.MAX_VALUE as the page size returns all matches in a single page.
		return  queryPagedItemsInContext(query, parameters.toArray(), Integer.MAX_VALUE, QueryUtils.getContextIds(projectAreaHandle));
	}
	
	/**
	 * Internal queries belong to the Quick Planner.
	 */
	public IItemQueryPage findQuickPlannerSharedQueries(IProjectAreaHandle projectAreaHandle, IAuditableHandle[] sharingTargets, String type) throws TeamRepositoryException {

		QueryDescriptorQueryModel model = QueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		ArrayList<Object> parameters = new ArrayList<Object>();
		
		IPredicate predicate = getSharedQueriesPredicate(query, parameters, model, projectAreaHandle, sharingTargets, type, true, null);
		query.filter(predicate);
		return  queryPagedItemsInContext(query, parameters.toArray(), Integer.MAX_VALUE, QueryUtils.getContextIds(projectAreaHandle));
	}
	
	public IItemQueryPage findPersonalQueries(IProjectAreaHandle projectAreaHandle, IContributorHandle creator, String type) throws TeamRepositoryException {

		QueryDescriptorQueryModel model = QueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
	    ArrayList<Object> parameters = new ArrayList<Object>();
		
		// The project area parameter must be added right after its argument placeholder is
		// created, so that the positional binding lines up.
		IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());
		parameters.add(projectAreaHandle);

		// force the query to exclude internal queries
		predicate = predicate._and(createInternalPredicate(model, query, false, parameters));
		
		if (type != null) {
			predicate = predicate._and(model.queryType()._eq(query.newStringArg()));
			parameters.add(type);
		}

		if (creator != null) {
			predicate = predicate._and(model.creator()._eq(query.newItemHandleArg()));
			parameters.add(creator);
		}
		
		query.filter(predicate);
		return  queryPagedItemsInContext(query, parameters.toArray(), Integer.MAX_VALUE, QueryUtils.getContextIds(projectAreaHandle));
	}
	
	/**
	 * Internal queries belong to the Quick Planner.
	 */
	public IItemQueryPage findQuickPlannerPersonalQueries(IProjectAreaHandle projectAreaHandle, IContributorHandle creator, String type) throws TeamRepositoryException {

		QueryDescriptorQueryModel model = QueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
	    ArrayList<Object> parameters = new ArrayList<Object>();
		
		IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());
		parameters.add(projectAreaHandle);

		if (type != null) {
			predicate = predicate._and(model.queryType()._eq(query.newStringArg()));
			parameters.add(type);
		}

		if (creator != null) {
			predicate = predicate._and(model.creator()._eq(query.newItemHandleArg()));
			parameters.add(creator);
		}

		// force the query to include internal queries
		predicate = predicate._and(createInternalPredicate(model, query, true, parameters));
		
		query.filter(predicate);
		return queryPagedItemsInContext(query, parameters.toArray(), Integer.MAX_VALUE, QueryUtils.getContextIds(projectAreaHandle));
	}

	public ITeamAreaHandle[] findTeamAreasWithSharedQueries(IProjectAreaHandle projectAreaHandle, IAuditableHandle[] sharingTargets, String type) throws TeamRepositoryException {
		QueryDescriptorQueryModel model = QueryDescriptorQueryModel.ROOT;
		IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
		ArrayList<Object> parameters = new ArrayList<Object>();
		
		IPredicate predicate = getSharedQueriesPredicate(query, parameters, model, projectAreaHandle, sharingTargets, type, false, null);
		
		// add predicate to  ensure only teamareas are considered.
		predicate = predicate._and(model.internalAssociations().target()._isTypeOf(query.newItemTypeArg()));
		// The item type argument is added last because its newItemTypeArg() placeholder is created
		// after all those built in getSharedQueriesPredicate.
		parameters.add(ITeamArea.ITEM_TYPE);
				
		query.filter(predicate);
		// Only the target ids are selected, and distinct collapses a team area shared by several
		// queries to a single row.
		query.select(model.internalAssociations().target().itemId());
		query.distinct();	

		ArrayList<ITeamAreaHandle> teamAreaItemIds = new ArrayList<ITeamAreaHandle>();
		QueryIterator<UUID> queryIterator = getAuditableServer().getDataQueryIterator(query, parameters.toArray(), QueryUtils.getContextIds(projectAreaHandle), null);
		try {
			while(queryIterator.hasNext(null)) {
				UUID itemId = queryIterator.next(null);
				ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(itemId, null);
				teamAreaItemIds.add(teamAreaHandle);
			}
		} finally {
			queryIterator.close();
		}
		return teamAreaItemIds.toArray(new ITeamAreaHandle[teamAreaItemIds.size()]);
	}
	
	/**
	 * Get the 'total' count for groups indicated by the properties of the query
	 * descriptor.
	 */
	public IGroupCount[] fetchGroupCounts( IQueryDescriptor queryDescriptor, String attributeIdentifier) throws TeamRepositoryException {
		return fetchGroupCounts2(queryDescriptor, attributeIdentifier, null);
	}

	/**
	 * Get the 'total' count for groups indicated by the properties of the query
	 * descriptor.
	 */
	public IGroupCount[] fetchGroupCounts2( IQueryDescriptor queryDescriptor, String attributeIdentifier, Object[] variableContext) throws TeamRepositoryException {
		IAuditableServer server = getAuditableServer();
		IQueryType queryType= QueryTypeRegistry.getQueryType(queryDescriptor.getQueryType());
		IQueryableAttributeFactory factory= QueryableAttributes.getFactory(queryType.getQueryItemType());
		IQueryableAttribute attribute= factory.findAttribute(queryDescriptor.getProjectArea(), attributeIdentifier, server, null);
		IEvaluationContext context = createServerEvaluationContext(queryDescriptor);
				
		ASTExpression expression = createGroupByExpression(context, queryDescriptor.getResolvedExpression(), attribute, null);
		List<GroupCount> groupCounts = new ArrayList<GroupCount>();
		IDataQuery countQuery = (IDataQuery)expression.getQuery();
		countQuery.setMaxQueryTime(getMaxQueryTime());
		// Passing null context ids means the group-by runs without a context restriction.
		QueryIterator<IDataRow> queryIterator = server.getDataRowQueryIterator(countQuery, expression.getParameters().toArray(), null, QueryIterator.ReadMode.UNCOMMITTED);
		try {
			while(queryIterator.hasNext(null)) {
				IDataRow resultSet = queryIterator.next(null);
				String key = resultSet.getString(0);
				int value = resultSet.getInt(1);
				// The group-by row for an unset attribute cannot be trusted, so its count is
				// replaced with a separate count of the expression ANDed with 'attribute EQUALS
				// null'.
				if (key == null) {
					// If key is null, it means that the value represents a group
					// for which the group-by attribute is unset. We need to
					// compute this count ourselves, because it can't be counted
					// directly using a group-by.
					value = findNullValueCount(context, queryDescriptor.getResolvedExpression(), attribute, null); 
				}
				GroupCount groupCount = RcpFactory.eINSTANCE.createGroupCount();
				groupCount.setKey(key);
				groupCount.setCount(value);
				groupCounts.add(groupCount);
			}
		} finally {
			queryIterator.close();
		}
		return groupCounts.toArray(new IGroupCount[groupCounts.size()]);
	}
	
	@Override
	public IGroupCount[] fetchWorkItemGroupCounts(IProjectAreaHandle projectArea, String attributeIdentifier,UUID[] itemIds) throws TeamRepositoryException 
	{
		// find the groups and counts from the given list of work items
		IAuditableServer server = getAuditableServer();
		IQueryableAttributeFactory factory= QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
		IQueryableAttribute attribute= factory.findAttribute(projectArea, attributeIdentifier, server, null);

		IDataQuery countQuery = (IDataQuery)IDataQuery.FACTORY.newInstance(WorkItemQueryModel.ROOT);
		countQuery.setMaxQueryTime(getMaxQueryTime());
		// The item ids are streamed as a large in-list instead of individual query parameters, so
		// no parameter array is passed below.
		IPredicate predicateFactory = WorkItemQueryModel.ROOT.itemId()._inLargeList(new InListArrayAdapter<UUID>(itemIds));
		countQuery.filter(predicateFactory);
		addGroupByExpression(attribute, countQuery);
		
		List<IGroupCount> groupCounts = new ArrayList<IGroupCount>();
		QueryIterator<IDataRow> queryIterator = getAuditableServer().getDataRowQueryIterator(countQuery, null, null, QueryIterator.ReadMode.UNCOMMITTED);
		GroupCount groupForNull = null;
		try {
			while(queryIterator.hasNext(null)) {
				IDataRow resultSet = queryIterator.next(null);
				String key = resultSet.getString(0);
				int count = resultSet.getInt(1);
				GroupCount groupCount = RcpFactory.eINSTANCE.createGroupCount();
				groupCount.setKey(key);
				groupCount.setCount(count);
				if(key == null){
					// This group will have its count updated by using the total no. of work items, minus the sum of all other groups. 
					// We need to store it here, because it can't be counted directly using a group-by.
					groupForNull = groupCount;
				}
				groupCounts.add(groupCount);
			}
		} finally {
			queryIterator.close();
		}

		// The null group gets all work items not counted in any other group
		if(groupForNull != null){
			// The null group gets the remainder. For example, with 10 item ids and other groups
			// counting 4 and 3, the null group is set to 10 - 4 - 3 = 3. The key-null group itself
			// is skipped so that its own group-by count is not subtracted.
			int numWorkItems = itemIds.length;
			for (IGroupCount count : groupCounts){
				if(count == groupForNull)
					continue;
				numWorkItems -= count.getCount();
			}
			groupForNull.setCount(numWorkItems);
		}
			
		return groupCounts.toArray(new IGroupCount[groupCounts.size()]);

	}

	/*
	 * Count the number of work item objects with null for the group-by attribute.
	 */
	private int findNullValueCount(IEvaluationContext context, Expression expression, IQueryableAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException {
		Term term = new Term(Operator.AND);
		term.add(expression);
		term.add(new AttributeExpression(attribute, AttributeOperation.EQUALS, null));
		// This counts the items that match the query and have the group-by attribute unset.
		return count(context, term);
	}
	
	/*
	 * Obtain the export descriptors for all of the registered ExportSerializers.
	 */
	public IExportDescriptor[] fetchExportDescriptors()	{
		List<ExportSerializerDescriptor<Object>> descriptors = ExportSerializerRegistry.getInstance().getDescriptors();
		// The order of the export descriptors follows the order of the registry's list.
		IExportDescriptor[] exportDescriptors = new IExportDescriptor[descriptors.size()];
		for (int i = 0; i < exportDescriptors.length; i++) {
			ExportSerializerDescriptor<Object> descriptor = descriptors.get(i);
			ExportDescriptor converted = RcpFactory.eINSTANCE.createExportDescriptor();
			converted.setId(descriptor.getIdentifier());
			converted.setContentType(descriptor.getContentType());
			converted.setExtension(descriptor.getExtension());
			converted.setDescription(descriptor.getDescription());
			converted.setColumnsSupported(descriptor.hasColumnSupport());
			exportDescriptors[i] = converted;
		}
		return exportDescriptors;
	}

	@Override
	public List<IQueryDescriptor> findPersonalQueries2(IContributorHandle creator, IProjectAreaHandle projectAreaHandle, String type, String[] tags, boolean internal, ItemProfile<IQueryDescriptor> profile) throws TeamRepositoryException {
		QueryDescriptorQueryModel queryDescriptor = QueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryDescriptor);
		
		ArrayList<Object> parameters = new ArrayList<Object>();
		
		IPredicate predicate = queryDescriptor.creator()._eq(query.newItemHandleArg());
		parameters.add(creator);

		if (projectAreaHandle != null) {
			IPredicate projectAreaPredicate = createProjectAreaPredicate(queryDescriptor, query, projectAreaHandle, internal, parameters);
			predicate = predicate._and(projectAreaPredicate);
		}
		
		if (type != null) {
			IPredicate typePredicate = queryDescriptor.queryType()._eq(query.newStringArg());
			predicate = predicate._and(typePredicate);
			parameters.add(type);
		}

		if (tags != null && tags.length > 0) {
			IPredicate queryPredicate = createTagsPredicate(queryDescriptor, query, tags, parameters);
			predicate = predicate._and(queryPredicate);
		}
		
		// Restrict the result to internal or to non-internal queries.
		IPredicate internalPredicate = createInternalPredicate(queryDescriptor, query, internal, parameters);
		predicate = predicate._and(internalPredicate);
		
		query.filter(predicate);
		return queryItems(query, parameters, QueryUtils.getContextIds(projectAreaHandle), profile);
	}
	
	@Override
	public List<IQueryDescriptor> findSharedQueries2(IAuditableHandle[] sharingTargets, IProjectAreaHandle projectAreaHandle, String type, String[] tags, boolean internal, ItemProfile<IQueryDescriptor> profile) throws TeamRepositoryException {
		QueryDescriptorQueryModel queryDescriptor = QueryDescriptorQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryDescriptor);
		ArrayList<Object> parameters = new ArrayList<Object>();
		IPredicate predicate = getSharedQueriesPredicate(query, parameters, queryDescriptor, projectAreaHandle, sharingTargets, type, internal, tags);
		query.filter(predicate);
		return queryItems(query, parameters, QueryUtils.getContextIds(projectAreaHandle), profile);
	}

	private List<IQueryDescriptor> queryItems(IItemQuery query, ArrayList<Object> parameters, UUID[] contextIds, ItemProfile<IQueryDescriptor> profile) throws TeamRepositoryException {
		QueryIterator<IQueryDescriptorHandle> resultSet = getAuditableServer().getItemQueryIterator(query, parameters.toArray(), contextIds, null);
		// All matching handles are read into memory and then resolved with the given profile.
		List<IQueryDescriptorHandle> handles = resultSet.toList(null);
		return getAuditableServer().resolveAuditables(handles, profile, null);
	}

	private IPredicate createInternalPredicate(QueryDescriptorQueryModel queryDescriptor, IQuery query, boolean internal, List<Object> parameters) {
		IPredicate queryPredicate = queryDescriptor.tags()._like(query.newStringArg());
		// The LIKE pattern matches any tags string that contains "com.ibm.team.qp." anywhere. This
		// is the same substring rule that hasInternalQueryTag applies on the Java side. Passing
		// internal=false negates the predicate, so internal queries are excluded.
		String internalP = new SeparatedStringList("%com.ibm.team.qp.%").getSeparatedString(); //$NON-NLS-1$
		parameters.add(internalP);
		return internal ? queryPredicate : queryPredicate._not();
	}

	private IPredicate createProjectAreaPredicate(QueryDescriptorQueryModel queryDescriptor, IQuery query, IProjectAreaHandle projectAreaHandle, boolean internal, List<Object> parameters) {
		IPredicate projectAreaPredicate = queryDescriptor.projectArea()._eq(query.newItemHandleArg());
		parameters.add(projectAreaHandle);

		// For internal queries, exclude those saved without a project area.
		if (internal) {
			// For internal queries, those tagged as saved without a project area are excluded.
			// Such queries were attached to an arbitrary project area on save and do not really
			// belong to the requested one.
			projectAreaPredicate = projectAreaPredicate._and( createTagsPredicate(queryDescriptor, query, new String[] { NO_PROJECT_INTERNAL_QUERY_TAG }, parameters)._not());
		}
		return projectAreaPredicate;
	}

	private IPredicate createTagsPredicate(QueryDescriptorQueryModel queryDescriptor, IQuery query, String[] tags, List<Object> parameters) {
		IPredicate queryPredicate = null;
		for (String tag : tags) {
			IPredicate predicate = queryDescriptor.tags()._like(query.newStringArg(), '\\');
			// Each tag is escaped and wrapped between the list separators, so that the LIKE
			// matches a whole tag entry and not just part of one. The backslash given to _like is
			// the escape character used for the pattern.
			parameters.add(ASTTransformer.computeLikeParameter("%%|%s|%%", SeparatedStringList.escape(tag))); //$NON-NLS-1$
			// When several tags are given, they are ORed, so a query matches if it carries any one
			// of them. An empty array leaves the result null, which is why callers check the
			// length first.
			queryPredicate = queryPredicate != null ? queryPredicate._or(predicate) : predicate;
		}
		return queryPredicate;
	}

	private int getFullTextLimit() {
		return getIntegerConfigProperty(CONFIG_PARAMETER_FULLTEXT_LIMIT);
	}

	/**
	 * A non-positive limit means the configured default limit.
	 */
	private int getResultSetLimit(int limit) {
		// A non-positive limit means the configured default limit.
	    return (limit > 0) ? limit : getIntegerConfigProperty(CONFIG_PARAMETER_RESULTSET_LIMIT);
	}

	private int getMaxQueryTime(){
		Integer seconds = getIntegerConfigProperty(CONFIG_PARAMETER_MAX_QUERY_TIME);
	    // Converts the configured number of seconds to milliseconds. A missing or non-positive
	    // value falls back to 5*60*1000 = 300000 ms (five minutes); for example, a setting of 30
	    // gives 30000 ms.
	    return (seconds != null && seconds.intValue()>0)?  seconds.intValue()*1000: 5*60*1000;	    
	}
	
	private SortCriteria getScoreSorting(IQueryDescriptor queryDescriptor) {
		List<SortCriteria> sortCriteria = QueryUtils.getSortCriteria(queryDescriptor.getExpression());
		if (sortCriteria.isEmpty()) {
			// With no sort criteria, results are sorted by score, highest first. If the first
			// criterion is "score" it is used as is; any other first criterion returns null, which
			// means no score sort.
			return new SortCriteria("score",false); //$NON-NLS-1$
		}
		if (sortCriteria.get(0).getAttributeIdentifier().equals("score")) { //$NON-NLS-1$
			return sortCriteria.get(0);
		}
		return null;
	}

	public ASTExpression createGroupByExpression(IEvaluationContext context, Expression resolvedExpression, IQueryableAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException {
		ASTExpression expression = ASTTransformer.transformToDataQuery(resolvedExpression, context, getFullTextService(), getFullTextLimit(), 14, monitor);		
		IDataQuery groupByQuery = (IDataQuery)expression.getQuery();
		addGroupByExpression(attribute, groupByQuery);
		return expression;
	}
	
	private void addGroupByExpression(IQueryableAttribute attribute,
			IDataQuery groupByQuery) {
		IItemType itemType = ((AstQuery)groupByQuery).getRootItemType();
		IField groupByField = getField(itemType, attribute);
		IField itemId = itemType.getQueryModel().getField(IItem.ITEM_ID_PROPERTY);
		groupByQuery.groupBy(groupByField);
		// For state extensions the grouping also includes the extension key, and a HAVING clause
		// keeps only rows whose key equals this attribute's identifier. The key becomes a third
		// selected column, after the value and the count.
		if (attribute.isStateExtension()) {
			// When grouping by state extensions, we must join with the state extension
			// key field, and also use the join condition in the having clause.
			IStringField key = ReferencePath.getStateExtensionKeyField(itemType, attribute);
			IPredicate stateExtensionFilter = key._eq(attribute.getIdentifier());
			groupByQuery.groupBy(key);
			groupByQuery.having(stateExtensionFilter);
			groupByQuery.select(groupByField, groupByQuery.countDistinct(itemId), key);
		} else {				
			// Column 0 is the group value and column 1 the distinct item count; the readers of the
			// rows depend on this order.
			groupByQuery.select(groupByField, groupByQuery.countDistinct(itemId));
		}
	}
	
	private static IField getField(IItemType rootDataItemType, IQueryableAttribute attribute) {
		ReferencePath path= new ReferencePath(rootDataItemType.getQueryModel(), attribute);
		if (path.isField()) {
			return path.getField();
		}
		// An attribute that is a reference is grouped by the referenced item's id, not by a plain
		// field.
		return path.getReference().getField(IItem.ITEM_ID_PROPERTY);
	}
	
	private void validate(IQueryDescriptor descriptorWorkingCopy, boolean internal) throws TeamRepositoryException {
		if (descriptorWorkingCopy == null) {
			throw new IllegalArgumentException(Messages.getServerString("QueryRepositoryService.DESCRIPTOR_MUST_NOT_BE_NUL")); //$NON-NLS-1$
		}
		if (descriptorWorkingCopy.getQueryType() == null) {
			throw new TeamRepositoryException(Messages.getServerString("QueryRepositoryService.QUERY_TYPE_MUST_NOT_BE_NULL")); //$NON-NLS-1$
		}
		if (descriptorWorkingCopy.getName() == null) {
			throw new TeamRepositoryException(Messages.getServerString("QueryRepositoryService.NAME_MUST_NOT_BE_NULL")); //$NON-NLS-1$
		}
		// Internal queries may have no project area here, since saveInternalQuery assigns one
		// beforehand.
		if (!internal && descriptorWorkingCopy.getProjectArea() == null) {
			throw new TeamRepositoryException(Messages.getServerString("QueryRepositoryService.PROJECT_AREA_MUST_NOT_BE_NULL")); //$NON-NLS-1$
		}
		// Reading the expression can throw SerializationException, which is reported as an
		// unserializable expression.
		try {
			if (descriptorWorkingCopy.getExpression() == null) {
				throw new TeamRepositoryException(Messages.getServerString("QueryRepositoryService.EXPRESSION_MUST_NOT_BE_NULL")); //$NON-NLS-1$
			}
		} catch (SerializationException e) {
			throw new TeamRepositoryException(Messages.getServerString("QueryRepositoryService.EXPRESSION_COULDNT_BE_SERIALIZED"),e); //$NON-NLS-1$
		}
	}
	
	private IProjectAreaHandle findSomeProjectArea() throws TeamRepositoryException {
		try {
			return QueryUtils.findSomeProjectArea(getAuditableServer(), null);
		} catch (IllegalStateException e) {
			ProjectAreaQueryModel model = ProjectAreaQueryModel.ROOT;
			IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
			QueryIterator<IItemHandle> itemQueryIterator = getAuditableServer().getItemQueryIterator(query, new Object[0], null, null);
			if (itemQueryIterator.hasNext(null)) {
				return (IProjectAreaHandle) itemQueryIterator.next(null);
			}

			throw new TeamRepositoryException(Messages.getClientString("QueryRepositoryService.ERROR_NO_PROJECT_AREAS")); //$NON-NLS-1$			
		}
	}
	
	private IAuditableServer getAuditableServer() {
		return (IAuditableServer)getService(IAuditableServer.class);
	}
	
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer)getService(IWorkItemServer.class);
	}
	
	private IFullTextService getFullTextService() {
		return (IFullTextService)getService(IFullTextService.class);
	}
	
	private IDistributedOperationService getDistributedOperationService() {
		return (IDistributedOperationService)getService(IDistributedOperationService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IPermissionService getPermissionService() {
		return (IPermissionService) getService(IPermissionService.class);
	}
	
	private IProcessServerService getProcessServerService() {
		return (IProcessServerService) getService(IProcessServerService.class);
	}

	private IQueryService getQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}
}
