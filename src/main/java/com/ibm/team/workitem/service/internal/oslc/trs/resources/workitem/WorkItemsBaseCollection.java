/*
 * Pages through work items for a tracked resource set base, from the highest id down. The inner
 * provider runs one item query ordered by descending id and limited to 5000 results, then reads
 * later pages through the query service's result token. When there is no token, or the token has
 * expired, it builds a new query that starts below the last id it read or below a single
 * "identifier <" where clause. Each next-page link carries both the token and that id filter, so
 * either path can continue from where the last page stopped.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.workitem;

import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;
import com.ibm.team.workitem.service.internal.oslc.query.ISimplePredicate;
import com.ibm.team.workitem.service.internal.oslc.query.OSLCCoreQueryParser;
import com.ibm.team.workitem.service.internal.oslc.query.OSLCCoreQuerySyntaxException;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractPagedResourcesProvider;
import com.ibm.team.workitem.service.internal.oslc.resources.IPagedResourcesProvider;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemCollectionResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WorkItemsBaseCollection extends ItemCollectionResource {

	/**
	 * These are captured at construction, and every paging method uses them instead of the
	 * parameters passed in per call.
	 */
	private final RequestParameters fParams;

	/**
	 * Created lazily and then reused, so reading items, the current page and the next page all
	 * share one query state.
	 */
	private WorkItemBaseResourceProvider fWorkItemBaseResourcesProvider;
	private final IQueryService fQueryService;
	private final IRepositoryItemService fRepositoryItemService;

	public WorkItemsBaseCollection(ResourceContext context, RequestParameters params, IAuditableServer auditableServerService,
								   IQueryServer queryServerService, IContributorService contributorService,
								   IQueryService queryService, IRepositoryItemService repositoryItemService) {
		super(context, IWorkItem.ITEM_TYPE, "workItem", null, auditableServerService, queryServerService, contributorService);
		fParams = params;
		fQueryService = queryService;
		fRepositoryItemService = repositoryItemService;
	}

	@Override
	protected IPagedResourcesProvider getQueryResultProvider(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		if (fWorkItemBaseResourcesProvider == null) {
			fWorkItemBaseResourcesProvider = new WorkItemBaseResourceProvider(fParams);
		}

		return fWorkItemBaseResourcesProvider;
	}

	@Override
	public URI getCurrentPage() throws TeamRepositoryException, BadRequestException {
		URI currentPage = null;
		try {
			 // The URI is this collection's URI with the request parameters as its query. When the
			 // URI cannot be built, null is returned.
			 currentPage = new URI(null, null, getURI().toString(), fParams.toQueryString(false), null);
		} catch (URISyntaxException e) {
			//do nothing
		}
		return currentPage;
	}

	@Override
	public URI getNextPage(RequestParameters params) throws TeamRepositoryException, BadRequestException {
		// The cast holds because getQueryResultProvider only ever stores and returns a
		// WorkItemBaseResourceProvider.
		URI nextPage = ((WorkItemBaseResourceProvider) getQueryResultProvider(fParams)).getNextPageURI();
		if (nextPage == null) {
			// When no page follows, rdf:nil is returned as the next-page reference, which ends the
			// chain of pages.
			nextPage = URI.create(RDFIdentifiers.NIL.toString());
		}
		return nextPage;
	}

	private class WorkItemBaseResourceProvider extends AbstractPagedResourcesProvider<IWorkItem> {

		/**
		 * This caps how many handles one query returns. Work items past the cap are reached by a
		 * new query filtered below the last id read.
		 */
		private static final int BASE_RESULT_SET_SIZE_LIMIT = 5000;
		/**
		 * Defaults to 1 when the request has no sequence. A request with sequence 3 produces a
		 * next link with sequence 4.
		 */
		private final int fPageSeq;

		private IItemQueryPage fCurrentPage;
		/**
		 * Counts items handed out by this provider, including across a regenerated query, and
		 * bounds the total to the page size.
		 */
		private int fCounter = 0;
		private Iterator<IWorkItem> fQueryResults;
		private IWorkItem fLastWorkItem;
		/**
		 * Makes generatePage build a new query at most once for each provider instance.
		 */
		private boolean fQueryGenerated;

		protected WorkItemBaseResourceProvider(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			super("workItem", parameters);
			IRequestParameter pageSequence = parameters.getParameter(RTCIdentifiers.PARAM_PAGE_SEQUENCE);
			if (pageSequence != null) {
				fPageSeq = ResourceUtils.getInteger(pageSequence.getValue());
			} else {
				fPageSeq = 1;
			}
		}

		/**
		 * The page is cached after the first call. It is fetched by token from the current start
		 * index, and an expired query falls back to a generated query as if no token had been
		 * given.
		 */
		private IItemQueryPage fetchPage() throws TeamRepositoryException, BadRequestException {
			if (fCurrentPage == null) {
				IRequestParameter resultToken = getParameters().getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
				if (resultToken != null) {
					UUID token = ResourceUtils.getUUID(resultToken.getValue());
					// Get the requested page
					try {
						fCurrentPage = (IItemQueryPage) WorkItemsBaseCollection.this.fQueryService.fetchPage(token, getStartIndex(), getPageSize());
					} catch (QueryExpiredException e) {
						// Ignore, just treat it the same as a null result token
					}
				}
				if (fCurrentPage == null) {
					generatePage();
				}
			}
			return fCurrentPage;
		}

		private void generatePage() throws TeamRepositoryException, BadRequestException {
			if (!fQueryGenerated) {
				// Clearing fQueryResults makes getQueryResult read from the new page on its next
				// call. Indexes restart at 0 because the new query has its own numbering.
				fCurrentPage = generateQuery();
				fQueryResults = null;
				updateStartIndex(0);
				// a freshly generated query is paged from its beginning
				updateNextIndex(0);

				fQueryGenerated = true;
			}
		}

		private IItemQueryPage generateQuery() throws TeamRepositoryException, BadRequestException {
			try {
				BaseWorkItemQueryModel.WorkItemQueryModel model = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

				// A value of 0 or less means no id bound is applied.
				int lessThanIdNum = 0;
				// Once items have been read, the new query continues below the last one. If the
				// last id read is 812, the query returns ids below 812.
				if (fLastWorkItem != null) {
					// paging
					lessThanIdNum = fLastWorkItem.getId();
				} else {
					OSLCCoreQueryParser parser = new OSLCCoreQueryParser();
					IRequestParameter whereParam = getParameters().getParameter(OSLCCoreIdentifiers.PARAM_WHERE);
					List<ISimplePredicate> simplePredicates = Collections.emptyList();
					if (whereParam != null) {
						simplePredicates = parser.parseWhere(whereParam.getValue());
					}
					// Only a where clause with exactly one "identifier <" predicate sets the
					// bound. Any other clause is ignored, but one that fails to parse becomes a
					// BadRequestException.
					if (simplePredicates.size() == 1) { // only a single identifier filter is supported
						ISimplePredicate idFilter = simplePredicates.get(0);
						if (idFilter.getRootIdentifier().equals(Namespaces.createDefaultContext().qualify(DublinCoreIdentifiers.IDENTIFIER))
								&& idFilter.getOperator().equals(ISimplePredicate.Operator.LESS)) {

							lessThanIdNum = Integer.parseInt((String) idFilter.getValues().get(0));
						}
					}
				}
				Object[] queryInput = new Object[0];
				if (lessThanIdNum > 0) {
					query.filter(model.id()._lt(query.newIntegerArg()));
					queryInput = new Object[] { Integer.valueOf(lessThanIdNum) };
				}
				query.setResultLimit(BASE_RESULT_SET_SIZE_LIMIT);
				// Descending order is what lets a "less than the last id" filter pick up exactly
				// where the earlier results stopped.
				query.orderByDsc(model.id());
				// Returns the first getPageSize handles together with a token for fetching the
				// later ones.
				return (IItemQueryPage) WorkItemsBaseCollection.this.fQueryService.queryItems(query, queryInput, getPageSize());
			} catch (OSLCCoreQuerySyntaxException e) {
				throw new BadRequestException(e.getLocalizedMessage(), e);
			}
		}

		URI getNextPageURI() throws TeamRepositoryException, BadRequestException {
			// getNextPage reads the rest of the current page first, so fLastWorkItem is the last
			// item of this page when the filter below is built.
			UUID token = getNextPage();
			if (token != null) {
				RequestParameters nextParams = new RequestParameters(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);

				// If the token has expired by the next request, this filter rebuilds the query
				// starting just below the last id on this page.
				URLParameter where = new URLParameter(Namespaces.createDefaultContext().qualify(DublinCoreIdentifiers.IDENTIFIER) + OSLCCoreQueryParser.SYM_ANG_OPEN + fLastWorkItem.getId());
				nextParams.addParameter(OSLCCoreIdentifiers.PARAM_WHERE, where);

				nextParams.addParameter(RTCIdentifiers.PARAM_RESULT_TOKEN, new URLParameter(token.getUuidValue()));
				nextParams.addParameter(RTCIdentifiers.PARAM_START_INDEX, new URLParameter(String.valueOf(getNextIndex())));
				nextParams.addParameter(OSLCCoreIdentifiers.PARAM_PAGE_SIZE, new URLParameter(String.valueOf(getPageSize())));
				nextParams.addParameter(RTCIdentifiers.PARAM_PAGE_SEQUENCE, new URLParameter(String.valueOf(fPageSeq + 1)));
				try {
					return new URI(null, null, WorkItemsBaseCollection.this.getURI().toString(), nextParams.toQueryString(false), null);
				} catch (URISyntaxException e) {
					throw new TeamRepositoryException(e);
				}
			}
			return null;
		}

		private Iterator<IWorkItem> getQueryResult() throws TeamRepositoryException, BadRequestException {
			if (fQueryResults == null) {
				IItemQueryPage queryPage = fetchPage();
				// Only the slots still free are filled, so a regenerated query tops up the page
				// instead of overfilling it. With a page size of 100 and 60 items already read, at
				// most 40 are fetched.
				int resizedPageSize = getPageSize() - fCounter;
				List<IWorkItem> fetchLimitedItems = new ArrayList<>(resizedPageSize);
				IItemHandle[] itemHandles = queryPage.handlesAsArray();
				for (int i=0; i<itemHandles.length && i<resizedPageSize; i++) {
					// Each handle is resolved with a separate full fetch.
					IWorkItem workItem = (IWorkItem) WorkItemsBaseCollection.this.fRepositoryItemService.fetchItem(itemHandles[i], IRepositoryItemService.COMPLETE);
					fetchLimitedItems.add(workItem);
				}
				fQueryResults = fetchLimitedItems.iterator();
			}
			return fQueryResults;
		}

		@Override
		public boolean hasNext() throws TeamRepositoryException, BadRequestException {
			// When the current results run out before the page is full, a new query is tried.
			// Because generatePage builds at most one query, this can add items only once.
			if ((!getQueryResult().hasNext()) && fCounter < getPageSize()) {
				generatePage();
			}
			return getQueryResult().hasNext();
		}

		@Override
		protected IResolvedResult<IWorkItem> readNext()
				throws TeamRepositoryException, BadRequestException {
			if (hasNext()) {
				// The counter is increased before reading so that hasNext and getQueryResult see
				// how many slots are left.
				fCounter++;
				fLastWorkItem = getQueryResult().next();
				final IWorkItem workItem = fLastWorkItem;
				return new IResolvedResult<IWorkItem>() {

					@Override
					public IWorkItem getItem() {
						return workItem;
					}

					@Override
					//Arbitrary value
					public double getScore() {
						return 0;
					}

				};
			}
			return null;
		}

		@Override
		public UUID getCurrentPage() throws TeamRepositoryException, BadRequestException {
			return fetchPage().getToken();
		}

		@Override
		public UUID getNextPage() throws TeamRepositoryException, BadRequestException {
			// Reads every remaining item so the index and the last work item reflect the end of
			// this page.
			while (hasNext()) {
				next();
			}
			if (!fetchPage().hasNext()) {
				generatePage();
			}
			// A page that reports more results is continued by its token. Otherwise the token is
			// still used while the next index falls inside the page: a start position of 0, a size
			// of 100 and a next index of 50 still return the token.
			if (fetchPage().hasNext()) {
				return fetchPage().getToken();
			} else if (fetchPage().getStartPosition() <= getNextIndex() &&
					   getNextIndex() < fetchPage().getSize()){
				// the query results still cover the next index
				return fetchPage().getToken();
			}else {
				return null;
			}
		}

		@Override
		public int getTotalSize() throws TeamRepositoryException, BadRequestException {
			// The total is whatever the current query page reports as its result size.
			return fetchPage().getResultSize();
		}
	};
}
