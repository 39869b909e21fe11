/*
 * Serves an OSLC collection of auditable items of one item type, paged by ascending modification
 * time. The outer class hands paging to a lazily created inner provider. That provider either
 * resumes a stored query page from a result token in the request, or builds a new query filtered
 * to items modified after a date. The date comes from the where parameter or from the last item
 * read. The next-page URI carries the last item's modified date, the result token, start index,
 * page size and an incremented page sequence. After the parent class fills a page, items sharing
 * the last item's modified timestamp are appended.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;
import com.ibm.team.workitem.service.internal.oslc.query.ISimplePredicate;
import com.ibm.team.workitem.service.internal.oslc.query.OSLCCoreQueryParser;
import com.ibm.team.workitem.service.internal.oslc.query.OSLCCoreQuerySyntaxException;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Representation for a subset of auditables accessible in RTC 
 * 
 */
public class AuditablesBaseCollection<T extends IItem> extends ItemCollectionResource {

	// fields ------------------------------------------------------------------------------------------------
	
	private final RequestParameters fParams;
	private final IQueryService fQueryService;
	private final IRepositoryItemService fRepositoryItemService;
	private final ISingleItemQueryModel fItemQueryModel;
	private final BaseAuditableQueryModel fAuditableQueryModel;
	/**
	 * Created on the first call to getQueryResultProvider and then reused, so getNextPage works on
	 * the same provider state (last item, counters, cached page) that produced the page.
	 */
	private BaseResourcesProvider fBaseResourcesProvider;

	
	// constructors --------------------------------------------------------------------------------------------
	
	public AuditablesBaseCollection(ResourceContext context, IItemType itemType, String attributeType, RequestParameters params,
			IAuditableServer auditableServer, IQueryServer queryServer, 
			IContributorService contributorService, IQueryService queryService, IRepositoryItemService repositoryItemService, 
			ISingleItemQueryModel itemQueryModel, BaseAuditableQueryModel auditableQueryModel) {
		
		super(context, itemType, attributeType, null, auditableServer, queryServer, contributorService);
		fParams = params;
		fQueryService = queryService;
		fRepositoryItemService = repositoryItemService;
		fItemQueryModel = itemQueryModel;
		fAuditableQueryModel = auditableQueryModel;
	}

	@Override
	protected IPagedResourcesProvider getQueryResultProvider(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		// Always built from fParams, whatever the parameters argument holds, and only once per
		// collection instance.
		if (fBaseResourcesProvider == null) fBaseResourcesProvider = new BaseResourcesProvider(getType(), fParams);

		return fBaseResourcesProvider;
	}
	
	@Override
	public URI getCurrentPage() throws TeamRepositoryException, BadRequestException {
		try {
			// the current page is the URI with all the request parameters
			URI currentPageURI = new URI(null, null, this.getURI().toString(), fParams.toQueryString(false) , null);
			return currentPageURI;
		} catch (URISyntaxException e) {
		}
		// Reached only when URISyntaxException was thrown, so callers must handle a null current
		// page.
		return null;
	}

	@Override
	public URI getNextPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// the next page is established when all currently retrieved elements are read
		URI nextPage = ((BaseResourcesProvider)this.getQueryResultProvider(fParams)).getNextPageURI();
		if (nextPage == null) {
			// rdf:nil tells the client there is no further page.
			nextPage = URI.create(RDFIdentifiers.NIL.toString());
		}
		return nextPage;
	}

	
	/**
	 * Add to the page all auditables with the same modified timestamp than the last one returned by the parent query (made by {@link ItemCollectionResource}.
	 */
	@Override
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException  {
    	// execute normal query to retrieve parents
		ICollectionResult collectionResult = super.getChildResources(parameters);
		// The list is changed in place, so children added below appear in the returned
		// collectionResult.
		List<AnnotatedResult> childResources = collectionResult.getResources();
		int listSize = childResources.size();
		// An empty page has no last item to match timestamps against.
		if (listSize == 0) return collectionResult;
	
		// search last auditable returned and query for all auditables with the same modified time
		AnnotatedResult lastChild = childResources.get(listSize - 1); // get last item returned by the parent query
		// Each child resource on the page is expected to be an ItemResource; other resource types
		// would fail this cast and the one below.
		ItemResource<?> lastResource = (ItemResource<?>)lastChild.getResource();
		
		// execute the query to get auditables with the same modified timestamp than the last parent returned
		List<T> items = findAuditablesWithSameModifiedTime(lastResource.findItem());
		
		// items already on the page are not appended again
		Set<UUID> pageItemIds = new HashSet<UUID>();
		// The helper query already leaves out the last item, but other items with the same
		// timestamp may be on the page too. Example: the page ends with A, B, C all modified at
		// time t; the query returns A, B and D; only D is appended.
		for (AnnotatedResult child: childResources) {
			pageItemIds.add(((ItemResource<?>)child.getResource()).findItem().getItemId());
		}
		
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		for (T item: items) {
			if (pageItemIds.contains(item.getItemId())) continue;
			IResource resource = registry.getResource(getType(), item);
			// Appended children carry a score of 0, matching the scores readNext reports.
			AnnotatedResult newChild = new AnnotatedResult(resource, 0);
			childResources.add(newChild);
		}
		
    	return collectionResult;
    }
	
	/**
	 * Returns fully fetched items whose modified time equals the given auditable's, excluding that
	 * auditable itself.
	 */
	private List<T> findAuditablesWithSameModifiedTime(IAuditable auditable) throws TeamRepositoryException {
					
		List<T> auditables = new ArrayList<T>();
		
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(fItemQueryModel);
		
		// any auditable with the same modified time and different id than the last one returned by the parent's query should be returned
		IPredicate predicate =  fAuditableQueryModel.modified()._eq(query.newDateTimeArg())
										._and(fAuditableQueryModel.itemId()._eq(query.newUUIDArg())._not());
		
		// Argument order must match the order of the placeholders in the predicate: the date-time
		// argument first, then the UUID.
		Object[] params = new Object[] {auditable.modified(), auditable.getItemId()};
		query.filter(predicate);
		query.distinct();
		IItemQueryPage queryPage = fQueryService.queryItems(query, params, 512);
		
		IItemHandle[] itemHandles = queryPage.handlesAsArray();
		// Each handle is fetched separately with complete content, one repository call per item.
		for (IItemHandle itemHandle: itemHandles) {
			@SuppressWarnings("unchecked")
			T item = (T)fRepositoryItemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			auditables.add(item);
		}
		
		return auditables;
	}
	
	/**
	 * Supplies the items of one page by reading handles from a query page and fetching each item.
	 * fCounter caps items read at the page size, and fLastItem records the resume point. The query
	 * is regenerated at most once per provider instance.
	 */
	private class BaseResourcesProvider extends AbstractPagedResourcesProvider<T> {

		/**
		 * Passed to setResultLimit, so a generated query never yields more than this many results.
		 */
		private static final int BASE_RESULT_SET_SIZE_LIMIT = 5000;
		/**
		 * Defaults to 1 without a page-sequence parameter; getNextPageURI sends this value plus
		 * one.
		 */
		private final int fPageSeq;
		private IItemQueryPage fCurrentPage;
		/**
		 * Number of items handed out by readNext; it bounds how many handles getQueryResult
		 * fetches.
		 */
		private int fCounter = 0;
		private Iterator<T> fQueryResults;
		private T fLastItem;
		/**
		 * Guards generatePage so generateQuery runs no more than once for this provider.
		 */
		private boolean fQueryGenerated;
	
		protected BaseResourcesProvider(String type, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			super(type, parameters);
			
			IRequestParameter pageSeqParam = parameters.getParameter(RTCIdentifiers.PARAM_PAGE_SEQUENCE);
			if (pageSeqParam != null) {
				fPageSeq = ResourceUtils.getInteger(pageSeqParam.getValue());
			} else
				fPageSeq = 1;
		}
		
		/**
		 * Cached after the first successful lookup. A token in the request is tried first; a
		 * missing or expired token falls through to building a fresh query.
		 */
		private IItemQueryPage fetchPage() throws TeamRepositoryException, BadRequestException {
			if (fCurrentPage == null) {
				IRequestParameter tokenParameter = getParameters().getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
				if (tokenParameter != null) {
					UUID token = ResourceUtils.getUUID(tokenParameter.getValue());
					try {
						// On QueryExpiredException fCurrentPage stays null and the block below
						// builds a new query instead.
						fCurrentPage = (IItemQueryPage) fQueryService.fetchPage(token, getStartIndex(), getPageSize());
					} catch (QueryExpiredException e) {
						// Continue below to redo query
					}
				}
				
				if (fCurrentPage == null) {
					generatePage();
				}
			}
			return fCurrentPage;
		}
		
		/**
		 * A new query's results start at position 0, so both indexes are reset. Clearing
		 * fQueryResults makes getQueryResult rebuild its iterator from the new page.
		 */
		private void generatePage() throws TeamRepositoryException, BadRequestException {
			if (!fQueryGenerated) {
				fCurrentPage = generateQuery();
				fQueryResults = null;
				updateStartIndex(0);
				updateNextIndex(0);
				fQueryGenerated = true;
			}
		}
		
		private IItemQueryPage generateQuery() throws TeamRepositoryException, BadRequestException  {
			try {
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(fItemQueryModel);
				
				Date lastModifiedDate = null;
				// A previously read item takes precedence over the where clause, so a regenerated
				// query continues after the last item already returned.
				if (fLastItem != null) {
					// If more items are requested get the next batch after the last item returned previously
					lastModifiedDate = fLastItem.modified();
				} else {
					OSLCCoreQueryParser parser = new OSLCCoreQueryParser();
					IRequestParameter whereParameter = getParameters().getParameter(OSLCCoreIdentifiers.PARAM_WHERE);
					List<ISimplePredicate> predicates = Collections.emptyList();
					if (whereParameter != null) {
						predicates = parser.parseWhere(whereParameter.getValue());
					}
					// Only a where clause with exactly one predicate, on the qualified modified
					// property with the greater-than operator, sets a start date; any other where
					// clause leaves the query unfiltered.
					if (predicates.size() == 1) {
						ISimplePredicate predicate = predicates.get(0);
						if (predicate.getRootIdentifier().equals(Namespaces.createDefaultContext().qualify(DublinCoreIdentifiers.MODIFIED)) &&
								predicate.getOperator().equals(ISimplePredicate.Operator.GREATER)) {
							try {
								// The predicate value is cast to String; a value that does not
								// parse as ISO 8601 becomes a BadRequestException naming that
								// value.
								lastModifiedDate = DateUtils.parseTimeISO8601((String) predicate.getValues().get(0));
							} catch (ParseException e) {
								throw new BadRequestException(NLS.bind(Messages.getClientString("AuditablessBaseCollection.INVALID_DATE"), predicate.getValues().get(0))); //$NON-NLS-1$
							}
						}
					}
				}
				Object[] params = new Object[0];
				if (lastModifiedDate != null) {
					// Strictly greater than, so items sharing the boundary timestamp are excluded
					// here; getChildResources adds them back to the previous page.
					query.filter(fAuditableQueryModel.modified()._gt(query.newDateTimeArg()));
					params = new Object[]{lastModifiedDate};
				}
				
				query.setResultLimit(BASE_RESULT_SET_SIZE_LIMIT);
				// Ascending order makes the last item read the most recently modified one, so its
				// date is a valid resume point.
				query.orderByAsc(fAuditableQueryModel.modified());
				query.distinct();
			
				IItemQueryPage queryPage = 
						(IItemQueryPage) fQueryService.queryItems(query, params, getPageSize());
				
				return queryPage;
			} catch (OSLCCoreQuerySyntaxException e) {
				throw new BadRequestException(e.getLocalizedMessage(), e);
			}
		}
		
		/**
		 * Creates a URI to get the next page of this base collection.
		 */
		URI getNextPageURI() throws TeamRepositoryException, BadRequestException {
			
			URI nextPageURI = null;
			
			UUID nextPage = getNextPage();
			if (nextPage != null) {

				RequestParameters queryParams = new RequestParameters(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);
				
				// use last item's modification date as parameter
				String modifiedStr = DateUtils.formatTimeISO8601(fLastItem.modified());
				URLParameter whereParamValue = new URLParameter(Namespaces.createDefaultContext().qualify(DublinCoreIdentifiers.MODIFIED)
						+ OSLCCoreQueryParser.SYM_ANG_CLOSE + OSLCCoreQueryParser.SYM_DBL_QUOTE  + modifiedStr + OSLCCoreQueryParser.SYM_DBL_QUOTE);
				queryParams.addParameter(OSLCCoreIdentifiers.PARAM_WHERE, whereParamValue);
				
				// The token lets fetchPage resume the stored page directly, starting at the next
				// index.
				queryParams.addParameter(RTCIdentifiers.PARAM_RESULT_TOKEN, new URLParameter(nextPage.getUuidValue()));
				queryParams.addParameter(RTCIdentifiers.PARAM_START_INDEX, new URLParameter(String.valueOf(this.getNextIndex())));
				queryParams.addParameter(OSLCCoreIdentifiers.PARAM_PAGE_SIZE, new URLParameter(String.valueOf(this.getPageSize())));
				queryParams.addParameter(RTCIdentifiers.PARAM_PAGE_SEQUENCE, new URLParameter(String.valueOf(fPageSeq + 1)));  

				try {
					nextPageURI = new URI(null, null, AuditablesBaseCollection.this.getURI().toString(), queryParams.toQueryString(false) , null);
				} catch (URISyntaxException e) {
					throw new TeamRepositoryException(e);
				}
			}
			
			return nextPageURI;
		}
		
		private Iterator<T> getQueryResult() throws TeamRepositoryException, BadRequestException {
			if (fQueryResults == null) {
				IItemQueryPage queryPage = fetchPage();
				// Only the items still missing from this page are fetched. Example: page size 50
				// with 30 already read gives at most 20 from the new query page.
				int resultSize = getPageSize() - fCounter;
				List<T> resultList = new ArrayList<T>(resultSize);
				
				IItemHandle[] itemHandles = queryPage.handlesAsArray();
				for (int i = 0; i < itemHandles.length && i < resultSize; i++) {
					@SuppressWarnings("unchecked")
					T item = (T) fRepositoryItemService.fetchItem(itemHandles[i], IRepositoryItemService.COMPLETE);
					resultList.add(item);
				}
				fQueryResults = resultList.iterator();
			}
			return fQueryResults;
		}

		@Override
		public boolean hasNext() throws TeamRepositoryException, BadRequestException {
			
			// Once the current iterator runs dry with fewer than page-size items read, one fresh
			// query is tried; later calls find fQueryGenerated set and change nothing.
			if (!getQueryResult().hasNext() && fCounter < getPageSize()) {
				// Try to fetch another page of results
				generatePage();
			}
			
			return getQueryResult().hasNext();
		}

		@Override
		protected IResolvedResult<T> readNext() throws TeamRepositoryException, BadRequestException {
			if (hasNext()) {
				// Move to next index
				fCounter++;
								
				// Update the last item returned in the iterator
				fLastItem = getQueryResult().next();
		
				// Copied into a final local for the anonymous result, whose score is fixed at 0.
				final T item = fLastItem;
				return new IResolvedResult<T>() {

					public T getItem() {
						return item;
					}

					public double getScore() {
						return 0.0;
					}

				};
			}
			return null;
		}

		@Override
		public UUID getCurrentPage() throws TeamRepositoryException, BadRequestException {
			return ((UUID)fetchPage().getToken());
		}

		@Override
		public UUID getNextPage() throws TeamRepositoryException, BadRequestException {
			
			// Draining the page moves fLastItem and the next index to the page's end, which
			// getNextPageURI then encodes.
			while (hasNext()) {
				// Consume the remaining items of this page
				next();
			}
			
			if (!fetchPage().hasNext())
				generatePage();
			
			if (fetchPage().hasNext()) {
				return fetchPage().getToken();
			}
			// A token is still returned when the next index lies inside the page's range. Example:
			// start position 0, next index 50, size 120 returns the token.
			if (fetchPage().getStartPosition() <= getNextIndex() && getNextIndex() < fetchPage().getSize()) {
				return fetchPage().getToken();
			}
			return null;	
		}

		@Override
		public int getTotalSize() throws TeamRepositoryException, BadRequestException {
			// Reports the result size held by the current query page, which fetchPage may build on
			// first use.
			return fetchPage().getResultSize();
		}
	}
		
	
}
