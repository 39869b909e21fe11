/*
 * Serves a paged base listing of items derived from process data, where each item is a pair of
 * project area id and item id. Subclasses supply the item list through getBaseItems, a cache id,
 * and a factory that turns each pair into a resource. BaseItemPagedResourceProvider either reuses
 * a list cached under the request's result token or builds a fresh list and caches it under a new
 * token. It wraps that list in QueryResultIterator, which hands the list out one page-sized slice
 * at a time. The cache and the distributed operation service are static and shared by every
 * instance of every subclass. Later page requests that carry the token therefore read the same
 * snapshot of items.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.ItemImpl;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.ResultSize;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractPagedResourcesProvider;
import com.ibm.team.workitem.service.internal.oslc.resources.IPagedResourcesProvider;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.util.LRUCache;
import com.ibm.team.workitem.service.internal.query.QueryRepositoryService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractProcessBaseCollection extends ItemCollectionResource implements ICollectionResource {

	/**
	 * Serves an in-memory list through the query result interface. update slices the list into
	 * pages, and every public read calls it first.
	 */
	private class QueryResultIterator implements IQueryResult<IResolvedResult<BaseItem>> {
		
		private final List<IResolvedResult<BaseItem>> fResolvedResults;
		private List<IResolvedResult<BaseItem>> fCurrentResolvedResults = null;
		private Iterator<IResolvedResult<BaseItem>> fIterator = null;		
		private int fStartIndex = 0;
		/**
		 * Default page size of 100, replaced through setPageSize; update shrinks it for the last
		 * page.
		 */
		private int fPageSize = 100;
		private int fPageSizeIncrement = 0;
		/**
		 * Stored and returned but not used for slicing.
		 */
		private int fLimit = -1;
		private UUID fToken;
		private ResultSize fResultSize = ResultSize.EMPTY;
		
		public QueryResultIterator(List<IResolvedResult<BaseItem>> resolvedResults) {
			fResolvedResults = resolvedResults;
		}

		public void setStartIndex(int startIndex) {
			Assert.isLegal(startIndex >= 0);
			fStartIndex = startIndex;
		}
		
		public int getStartIndex() {
			return fStartIndex;
		}
		
		public void setPageSize(int size) {
			// A page size of zero would make update loop without advancing, hence the positive
			// check.
			Assert.isLegal(size > 0);
			fPageSize = size;
		}
		
		public void setPageSizeIncrement(int increment) {
			Assert.isLegal(increment >= 0);
			fPageSizeIncrement = increment;
		}
		
		public void setLimit(int limit) {
			fLimit = limit;
		}
		
		public int getLimit() {
			return fLimit;
		}
		
		public void setToken(UUID token) {
			fToken = token;
		}
		
		public boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException {
			// hasNext also runs update, so it can advance to the next page and grow the page size
			// by the increment.
			update(monitor);
			return fIterator.hasNext();
		}
		
		public IResolvedResult<BaseItem> next(IProgressMonitor monitor) throws TeamRepositoryException {
			update(monitor);
			return fIterator.next();
		}		

		/**
		 * Returns the remainder of the current slice only, not the whole rest of the list.
		 */
		public List<IResolvedResult<BaseItem>> nextPage(IProgressMonitor monitor) throws TeamRepositoryException {
			update(monitor);
			ArrayList<IResolvedResult<BaseItem>> list = new ArrayList<IResolvedResult<BaseItem>>();
			while (fIterator.hasNext()) {
				list.add(fIterator.next());
			}
			return list;
		}

		public ResultSize getResultSize(IProgressMonitor monitor) throws TeamRepositoryException {
			update(monitor);
			return fResultSize;
		}

		public int getTotalSize(IProgressMonitor monitor) throws TeamRepositoryException {
			return getResultSize(monitor).getTotal();
		}
		
		public UUID getToken(IProgressMonitor monitor) throws TeamRepositoryException {
			update(monitor);
			return fToken;
		}

		/**
		 * Example with 250 results, page size 100 and start 0: the first call records
		 * ResultSize(100, 250, 250) and slices 0 to 100. Once that slice is used up, the next call
		 * slices 100 to 200. The call after that shrinks the page to 50 and slices 200 to 250.
		 * When fStartIndex reaches 250 the loop stops and hasNext is false. An empty list gets one
		 * empty slice.
		 */
		private void update(IProgressMonitor monitor) throws TeamRepositoryException {
			int totalSize = fResolvedResults.size();
			if (fCurrentResolvedResults == null) {
				// the first time around, record the result size
				fResultSize = new ResultSize(fPageSize, totalSize, totalSize);
			} else {
				// subsequent calls only
				fPageSize += fPageSizeIncrement;
			}
			while (fIterator == null || (!fIterator.hasNext() && fStartIndex < totalSize)) {
				// the last page is shrunk to the remaining results
				int remaining = totalSize - fStartIndex;
				if (remaining < fPageSize) {
					fPageSize = remaining;
				}
				fCurrentResolvedResults = fResolvedResults.subList(fStartIndex, fStartIndex + fPageSize);
				fIterator = fCurrentResolvedResults.iterator();
				// Advancing the start index by the slice length keeps slices contiguous and
				// non-overlapping.
				fStartIndex += fPageSize;
			}
		}
		
	}
	
	/**
	 * Wraps a base item with a fixed score of 0, since the items are listed rather than ranked.
	 */
	private class ResolvedResult implements IResolvedResult<BaseItem> {
		
		private BaseItem fBase;
		
		public ResolvedResult(BaseItem base) {
			fBase = base;
		}

		public BaseItem getItem() {
			return fBase;
		}

		public double getScore() {
			return 0.0;
		}
		
	}

	/**
	 * Created lazily by getBaseItemCache and shared by all subclasses. Its id comes from whichever
	 * subclass asks first.
	 */
	private static LRUCache<UUID, ArrayList<BaseItem>> cache = null;
	private static final int CACHE_EXPIRATION_INTERVAL = 600000; // 10 minutes in milliseconds
	private static final int CACHE_CHECK_INTERVAL = 300000; // 5 minutes in milliseconds
	/**
	 * Holds at most two cached result lists, checked every five minutes and expiring after ten,
	 * going by the constants' comments.
	 */
	private static final int CACHE_SIZE = 2;
	
	private final RequestParameters fParams;
	private final IRepositoryItemService fRepositoryService;
	protected final IProcessServerService fProcessServerService;
	private BaseItemPagedResourceProvider fBaseItemPagedResourcesProvider;
	/**
	 * Static and set only once, so the service passed by the first constructed instance is used
	 * for the shared cache.
	 */
	private static IDistributedOperationService fDistributedOperationService;
	
	public AbstractProcessBaseCollection(
		ResourceContext context,
		RequestParameters params,
		IAuditableServer auditableServer,
		IRepositoryItemService repositoryService,
		IProcessServerService processServerService,
		IDistributedOperationService distributedOperationService
	) {
		// The superclass receives only the context and the auditable server; the other
		// collaborators are null.
		super(context, null, null, null, auditableServer, null, null);
		fParams = params;
		fRepositoryService = repositoryService;
		fProcessServerService = processServerService;		
		setDistributedOperationService(distributedOperationService);
	}

	@Override
	public URI getNextPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The next page should be nil, not null
		URI nextPage;
		ICollectionResult result = getChildResources(parameters);
		// A null link from the child results means there is no further page.
		nextPage = result.getNextLink();
		if (nextPage == null) {
			nextPage = URI.create(RDFIdentifiers.NIL.toString());
		}

		return nextPage;
	}

	@Override
	public URI getCurrentPage() throws TeamRepositoryException, BadRequestException {
		try {
			URI currentUri = null;
			// Uses the resource URI as the path and the request parameters as the query string;
			// null is returned if this URI cannot be built.
			currentUri = new URI(null, null, getURI().toString(), fParams.toQueryString(false), null);
			return currentUri;
		} catch (URISyntaxException e) {
		}
		return null;
	}
	
	@Override	
	protected IPagedResourcesProvider getQueryResultProvider(final RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// One provider is kept per collection, so its fetched query result and token are reused
		// across calls for the same request.
		if (fBaseItemPagedResourcesProvider == null) {
			fBaseItemPagedResourcesProvider = new BaseItemPagedResourceProvider(fParams);
		}
		return fBaseItemPagedResourcesProvider;
		
	}

	/**
	 * Returns the ETag for this resource
	 * 
	 * @return null
	 */
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	private static synchronized void setDistributedOperationService(IDistributedOperationService distributedOperationService) {
		if (fDistributedOperationService == null) {
			fDistributedOperationService = distributedOperationService;
		}
	}

	private static synchronized LRUCache<UUID, ArrayList<BaseItem>> getBaseItemCache(String cacheId) throws TeamRepositoryException {
		if (cache == null) {
			// The constructor arguments are capacity, check interval, expiry, the distributed
			// service, the cache id and a UUID key serializer.
			cache = new LRUCache<UUID, ArrayList<BaseItem>>(CACHE_SIZE, CACHE_CHECK_INTERVAL, CACHE_EXPIRATION_INTERVAL, fDistributedOperationService, cacheId, new QueryRepositoryService.UUIDKeySerializer());
		}
		
		return cache;
	}
	
	protected IProcessConfigurationData getProcessConfigurationData(IProjectAreaHandle projectAreaHandle, String entry) throws TeamRepositoryException {
	    // Loads the complete project area so that its server process can be found and the named
	    // configuration entry read.
	    IProcessArea processArea = (IProcessArea) fRepositoryService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
	    IServerProcess serverProcess = fProcessServerService.getServerProcess(processArea);
		IProcessConfigurationData data = serverProcess.getProjectConfigurationData(entry);
		return data;
	}	
	
	protected abstract String getCacheUniqueId();
	protected abstract ArrayList<BaseItem> getBaseItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException;
	protected abstract IResolvedResult<IResource> createResolvedResult(String projectAreaId, String itemId) throws TeamRepositoryException;

	@SuppressWarnings("unchecked")
	private class BaseItemPagedResourceProvider extends AbstractPagedResourcesProvider<BaseItem> {
		
		private IQueryResult<IResolvedResult<BaseItem>> fQueryResults;
		
		@SuppressWarnings("rawtypes")
		protected BaseItemPagedResourceProvider(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			super(null, parameters);
		}
		
		/**
		 * The token comes from the result-token request parameter; a missing or unparsable token
		 * skips the cache lookup.
		 */
		protected IQueryResult<IResolvedResult<BaseItem>> queryItems(final RequestParameters parameters) throws TeamRepositoryException, BadRequestException	{			
			ArrayList<BaseItem> bases = null;
			IRequestParameter tokenParameter = getParameters().getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
			UUID token = null;
			if (tokenParameter != null) {
				token = ResourceUtils.getUUID(tokenParameter.getValue());
				if (token != null) {
					// The cache can return null for an expired or evicted token. The list is then
					// rebuilt below under a fresh token, and the client's old token is replaced.
					bases = (ArrayList<BaseItem>) getBaseItemCache(getCacheUniqueId()).getResultsFromCache(token);
				}
			}				
			LRUCache<UUID, ArrayList<BaseItem>> cache = getBaseItemCache(getCacheUniqueId());
			// Building the list and storing it happen under the cache's lock, so concurrent
			// requests without a token each cache their own list under their own token.
			synchronized(cache) {
				// if no token or if the cached results were invalid get the item refs
				if (bases == null) {
					bases = getBaseItems(getParameters());
					token = UUID.generate();
					cache.cacheResult(token, bases);
				}
			}
			List<IResolvedResult<BaseItem>> resources = new ArrayList<IResolvedResult<BaseItem>>();
			for (BaseItem base : bases) {
				resources.add(new ResolvedResult(base));
			}
			QueryResultIterator result = new QueryResultIterator(resources);
			if (token != null) {
				result.setToken(token);
			}
			return result;
		}
			
		private IQueryResult<IResolvedResult<BaseItem>> getQueryResult() throws TeamRepositoryException, BadRequestException {
			if (fQueryResults == null) {
				fQueryResults = queryItems(getParameters());
				// The page size and start index come from the request through the superclass;
				// setting them here before any read decides where the first slice begins, for
				// example start 200 begins at the item with index 200.
				fQueryResults.setPageSize(getPageSize());
				fQueryResults.setStartIndex(getStartIndex());
			}
			return fQueryResults;
		}

		public boolean hasNext() throws TeamRepositoryException, BadRequestException {
			if (getQueryResult().hasNext(null)) {
				// the next index must be capped so that the current page size is not exceeded
				if (getNextIndex() - getStartIndex() < getPageSize()) {
					return true;
				}
			}
			return false;
		}
		
	    protected IResolvedResult<BaseItem> readNext() throws TeamRepositoryException, BadRequestException {
			return hasNext() ? getQueryResult().next(null) : null;
	    }

		public UUID getCurrentPage() throws TeamRepositoryException, BadRequestException {
			return getQueryResult().getToken(null);
		}
		
		public UUID getNextPage() throws TeamRepositoryException, BadRequestException {
            // Consumes the rest of the current page, so the check below only sees results beyond
            // this page.
            while (hasNext()) {
                next();
            }
			// Returns the token only when results remain, so the last page has no next token and
			// the collection then uses RDF nil.
			return getQueryResult().hasNext(null) ? getQueryResult().getToken(null) : null;
		}

		public IResolvedResult<IResource> next() throws TeamRepositoryException, BadRequestException {
			IResolvedResult<BaseItem> next = readNext();
			if (next != null) {
				// The next index advances only for an item actually read, which keeps the page cap
				// in hasNext accurate.
				updateNextIndex(getNextIndex() + 1);
			}
			String itemId = next.getItem().getId();
			URI itemIdURI = null;
			try {
				// Building a URI with the id as its path quotes illegal characters, for example "a
				// b" becomes "a%20b"; ResourceUtils.createURI is tried if this fails.
				itemIdURI = new URI(null, null, itemId, null);
			} catch (URISyntaxException e) {
				itemIdURI = ResourceUtils.createURI(itemId);
			}
			if (itemIdURI != null) {
				itemId = itemIdURI.toString();
			}
			return createResolvedResult(next.getItem().getProjectAreaId(), itemId);
		}

		public int getTotalSize() throws TeamRepositoryException, BadRequestException {
			return getQueryResult().getResultSize(null).getTotal();
		}
	}
	
	/**
	 * Holds only the two id strings, which is all the provider needs to rebuild resources from a
	 * cached list.
	 */
	protected class BaseItem extends ItemImpl implements Serializable {
			
		private static final long serialVersionUID = 7014009243875911802L;
		private String fProjectAreaId;
		private String fId;

		public BaseItem(String projectAreaId, String id) {
			fProjectAreaId = projectAreaId;
			fId = id;
		}

		public String getProjectAreaId() {
			return fProjectAreaId;
		}
		
		public String getId() {
			return fId;
		}

		/**
		 * Custom serialization writes just the two strings, and readObject must read them back in
		 * the same order.
		 */
		private void writeObject(ObjectOutputStream o) throws IOException {
			o.writeObject(fProjectAreaId);
			o.writeObject(fId);
		}
		
		private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
			fProjectAreaId = (String)o.readObject();
			fId = (String)o.readObject();
		}

		/**
		 * These flags all report false, since a base item is a plain pair of ids rather than a
		 * stored repository item.
		 */
		public boolean isAuditable() {
			return false;
		}

		public boolean isUnmanaged() {
			return false;
		}

		public boolean isSimple() {
			return false;
		}

		public boolean isConfigurationAware() {
			return false;
		}
		
	}


}
