/*
 * Serves the repository items of one item type as an OSLC collection resource. The items come
 * either from a fixed list of handles given to the constructor or from a paged query.
 * getChildResources chooses between these: a fixed list is mapped to resources through the
 * ResourceHandlerRegistry. Otherwise a result provider, picked by the request's OSLC version, runs
 * the query support from getQueryResultProvider and builds next and previous page links. The first
 * result is cached in fResult, so the paging link getters reuse the same query run instead of
 * starting a new one. Creating or updating through this collection throws
 * UnsupportedOperationException.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class ItemCollectionResource extends Resource implements IPagedResource {

    /**
     * Name of the path variable that getProjectAreaHandle reads to find the project area for the
     * query.
     */
    private static final String VAR_PROJECT_AREA_ID = "projectAreaId";

    private final IItemType fItemType;
    
    /**
     * Set only by the list constructor. When it is non-null, getChildResources maps these handles
     * and never runs a query.
     */
    private Collection<? extends IItemHandle> fItems;
    private final String fTitle;
    private final IAuditableServer fAuditableServer;
    private final IQueryServer fQueryServer;
    private final IContributorService fContributorService;
    
    /**
     * Holds the result of the first successful getChildResources call. Later calls return it
     * unchanged, even when they pass different parameters.
     */
    private ICollectionResult fResult;
 
    public ItemCollectionResource(ResourceContext context, IItemType itemType, String attributeType, String title, 
                Collection<? extends IItemHandle> items, IAuditableServer auditableServer, 
                IQueryServer queryServer, IContributorService contributorService) {
        // The shared setup runs first. Assert.isNotNull then throws on a null list, so a null
        // argument cannot quietly put this resource on the query path.
        this(context, itemType, attributeType, title, auditableServer, queryServer, contributorService);
        Assert.isNotNull(items);
        fItems = items;
    }
    
    public ItemCollectionResource(ResourceContext context, IItemType itemType, String attributeType, String title, IAuditableServer auditableServer, 
            IQueryServer queryServer, IContributorService contributorService) {
        super(context, attributeType);
        fAuditableServer = auditableServer;
        fQueryServer = queryServer;
        fContributorService = contributorService; 
        fItemType = itemType;
        fTitle = title;
    }

    protected IAuditableServer getAuditableServer() {
        return fAuditableServer;
    }
    
    /**
     * Returns the cached result once one exists. Otherwise the fixed list is preferred over the
     * query, and a query that throws leaves fResult null, so the next call tries again.
     */
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        if (fResult == null) {
            if (fItems != null) {
                fResult = getChildResources();
            } else {
                fResult = getCollectionResultProvider(parameters).getCollectionResult();
            }
        }
        return fResult;
    }

    /**
     * OSLC Core 2.0 requests get the provider that copies select and prefix into page links and
     * gives no previous link. Every other version value, including null, gets the default
     * provider.
     */
    private OslcCollectionResultProvider getCollectionResultProvider(RequestParameters parameters) {
        return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(parameters.getOSLCVersion())
                ? new OslcCoreCollectionResultProvider(parameters)
                : new OslcDefaultCollectionResultProvider(parameters);
    }

    /**
     * Protected, so subclasses can supply other query support. It uses the same version test as
     * getCollectionResultProvider, so the provider and the query support take their parameter
     * names from the same OSLC version.
     */
    protected IPagedResourcesProvider getQueryResultProvider(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(parameters.getOSLCVersion())
                ? new OSLCCoreItemCollectionQuerySupport(parameters, fItemType, getType(), getProjectAreaHandle(parameters), fAuditableServer, fQueryServer, fContributorService)
                : new ItemCollectionQuerySupport(parameters, fItemType, getType(), getProjectAreaHandle(parameters), fAuditableServer, fQueryServer, fContributorService);
    }
    
    /**
     * Reads the id from the request path, not from the parameters argument. With no such path
     * variable it returns null, and that null is handed to the query support as the project area.
     */
    private IProjectAreaHandle getProjectAreaHandle(RequestParameters parameters) throws BadRequestException {
        String projectAreaId = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
        if(projectAreaId != null) {
            return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaId);
        }
        return null;
    }

    /**
     * Resolves each fixed handle to a resource of this collection's attribute type. Handles for
     * which the registry returns null are dropped, so the result can hold fewer entries than
     * fItems. No paging links or total are set here.
     */
    private ICollectionResult getChildResources() {
        ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
        String type = getType();
        List<IResource> resources = new ArrayList<IResource>();
        for (IItemHandle handle : fItems) {
            IResource resource = registry.getResource(type, handle);
            if (resource != null) {
                resources.add(resource);
            }
        }
        return new CollectionResult(resources);
    }

    /**
     * For Core 2.0, a request is paged when the paging parameter parses as true or when any page
     * size parameter is present. Boolean.parseBoolean accepts "TRUE" and treats all other text as
     * false. So paging=false together with a page size of 10 still counts as paged. Other versions
     * check only the legacy page size parameter.
     */
    public boolean isPaged(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        if(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(parameters.getOSLCVersion())) {
            IRequestParameter pagingParameter = parameters.getParameter(OSLCCoreIdentifiers.PARAM_PAGING);
            if (pagingParameter != null && Boolean.parseBoolean(pagingParameter.getValue())) {
                return true;
            } else {
                IRequestParameter pageSizeParameter = parameters.getParameter(OSLCCoreIdentifiers.PARAM_PAGE_SIZE);
                if (pageSizeParameter != null) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            IRequestParameter pageSizeParameter = parameters.getParameter(OSLCIdentifiers.PARAM_PAGE_SIZE);
            if (pageSizeParameter != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The current page is this resource's own URI. Paging values are not added here.
     */
    public URI getCurrentPage() throws TeamRepositoryException, BadRequestException {
        return getURI();
    }

    /**
     * Runs the collection lookup or reuses its cached result. The link is null when the query
     * reported no further page, and also when the list constructor was used.
     */
    public URI getNextPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        ICollectionResult result = getChildResources(parameters);
        return result.getNextLink();
    }
    
    public URI getPreviousPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        ICollectionResult result = getChildResources(parameters);
        return result.getPreviousLink();
    }
    
    /**
     * No page description is produced for this collection.
     */
    public ICompositeResource getPageDescription(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        return null;
    }
    
    /**
     * Children are not looked up by identifier here, so every identifier yields null.
     */
    public IResource getChildResource(String identifier) throws TeamRepositoryException,
            BadRequestException {
        return null;
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return fTitle;
    }

    /**
     * The collection reports no modification time, so getETag is the only value a client can use
     * to detect changes.
     */
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    /**
     * The ETag joins the current user's UUID with the newest modification time among items of
     * fItemType. It therefore differs per user and changes when that time changes. It is null when
     * there is no auditable server, when the query returns no row, or when the timestamp is null.
     */
    public String getETag() throws TeamRepositoryException, BadRequestException {
        if (fAuditableServer == null) {
            return null;
        }
        IDataQuery query = WorkItemQueries.createLastModifiedQuery(fAuditableServer, fItemType);
        // Only one row is fetched and no query arguments are passed. Its first column is read
        // below as the timestamp.
        IDataQueryPage page = fAuditableServer.queryData(query, new Object[0], 1, null);
        if (page.getResultSize() == 0) {
            return null;
        }
        Timestamp lastModified = (Timestamp)page.getRow(0).getTimestamp(0);
        if (lastModified == null) {
            return null;
        }
        // The UUID text and the decimal milliseconds are joined with no separator. For example, a
        // time of 1500 ms gives the UUID string immediately followed by 1500.
        return String.format("%s%d", fAuditableServer.getUser().getItemId().getUuidValue(), Long.valueOf(lastModified.getTime()));
    }

    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    /**
     * Collections here are read-only: both create and update throw, whatever the parameters or the
     * store flag.
     */
    public IResource createResource(List<RequestParameters> parameters, boolean store)
            throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

    public ICollectionResource update(List<RequestParameters> parameters, boolean store)
            throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

    /**
     * Turns one run of the query support into an ICollectionResult. Subclasses decide only how
     * page links are encoded and whether a previous link is given. fParameters feeds both the
     * query and the links it builds.
     */
    private abstract class OslcCollectionResultProvider {

        protected final RequestParameters fParameters;

        protected OslcCollectionResultProvider(RequestParameters parameters) {
            fParameters = parameters;
        }

        public ICollectionResult getCollectionResult() throws TeamRepositoryException, BadRequestException {
            // Creates new query support on every call. The outer fResult cache is what keeps a
            // successful result from being computed twice.
            IPagedResourcesProvider pagedQueryResults = ItemCollectionResource.this.getQueryResultProvider(fParameters);
            int totalResultsSize = 0;
            // These defaults describe an empty answer: if the query has no first result, the
            // collection has size 0, no items and no links.
            List<AnnotatedResult> resources = Collections.emptyList();
            URI nextPage = null;
            URI previousPage = null;
            if (pagedQueryResults.hasNext()) {
                totalResultsSize = pagedQueryResults.getTotalSize();
                int pageSize = pagedQueryResults.getPageSize();
                int startIndex = pagedQueryResults.getStartIndex();
                // The redirect check runs before any result is consumed, so an oversized request
                // gets a bounded page instead of the whole result set.
                if (hasToBeRedirected(totalResultsSize, pageSize, isPaged(fParameters))) {
                    UUID token = pagedQueryResults.getCurrentPage();
                    // The redirect link starts at the query's next index, uses DEFAULT_PAGE_SIZE
                    // rather than the requested size, and carries the current result token.
                    URI redirectionURI = createPageURI(pagedQueryResults.getNextIndex(), DEFAULT_PAGE_SIZE, token);
                    // Redirection is signalled by throwing a TeamRepositoryException whose data
                    // holds the redirection response. Because of this, getChildResources leaves
                    // fResult empty when it redirects.
                    TeamRepositoryException redirectionException = new TeamRepositoryException(""); //$NON-NLS-1$
                    redirectionException.setData(ResponseResource.getRedirectionResponse(redirectionURI));
                    throw redirectionException;
                }
                resources = new ArrayList<AnnotatedResult>();
                int maxScore = 0;
                while (pagedQueryResults.hasNext()) {
                    IResolvedResult<IResource> result = pagedQueryResults.next();
                    // Scores are scaled to whole percent and rounded. For example, 0.456 becomes
                    // 46 and 0.004 becomes 0.
                    int score = (int)Math.round(result.getScore() * 100);
                    if (score > maxScore) {
                        maxScore = score;
                    }
                    resources.add(new AnnotatedResult((IResource)result.getItem(), score));
                }
                // maxScore starts at 0, so this branch is also taken when every score rounds to 0.
                // For example, three results scoring 0.004 all end up with -1.
                if (maxScore == 0) {
                    // no result has a defined score. Remove score from resources
                    for (Iterator<AnnotatedResult> resultIterator = resources.iterator(); resultIterator.hasNext();) {
                        AnnotatedResult result = resultIterator.next();
                        result.setScore(-1);
                    }
                }
                // A null next token means the query support has no further page, and then no next
                // link is built.
                UUID nextPageToken = pagedQueryResults.getNextPage();
                if (nextPageToken != null) {
                    nextPage = createPageURI(pagedQueryResults.getNextIndex(), pageSize, nextPageToken);
                }
                // The previous link steps back one page size but never below 0. For example, start
                // 50 with size 20 links to 30, and start 10 with size 20 links to 0. A first page,
                // at start 0, gets no previous link.
                if (includePreviousPage() && startIndex > 0) {
                    previousPage = createPageURI(Math.max(0, startIndex - pageSize), pageSize, pagedQueryResults.getCurrentPage());
                }
            }
            // totalResultsSize is the query's full total, not just the number of items on this
            // page.
            return new CollectionResult(resources, nextPage, previousPage, totalResultsSize, true);
        }

        /*
         * If the result set is too big and the request is not paged or asks for too large pages,
         * the client is redirected to a page of limited size.
         */
        private boolean hasToBeRedirected(int totalResultsSize, int pageSize, boolean isPaged) {
            if (totalResultsSize > MAX_RESULTS_PAGE && (!isPaged || pageSize > MAX_RESULTS_PAGE)) {
                return true;
            }
            return false;
        }

        /**
         * True when the collection result should carry a link to the preceding page.
         */
        protected abstract boolean includePreviousPage();

        /**
         * Builds the link for a page. A token of null is left out, and so is a start index below
         * 0.
         */
        protected abstract URI createPageURI(int startIndex, int pageSize, UUID token) throws TeamRepositoryException;
    }

    /**
     * Core 2.0 variant: gives only next links and keeps the select and prefix parameters across
     * pages.
     */
    private class OslcCoreCollectionResultProvider extends OslcCollectionResultProvider {

        private OslcCoreCollectionResultProvider(RequestParameters parameters) {
            super(parameters);
        }

        @Override
        protected boolean includePreviousPage() {
            return false;
        }

        @Override
        protected URI createPageURI(int startIndex, int pageSize, UUID token) throws TeamRepositoryException {
            // Builds a fresh parameter set with the request's OSLC version. Of the original
            // request parameters, only properties, select and prefix are copied into the page
            // link.
            RequestParameters pageParams = new RequestParameters(fParameters.getOSLCVersion());
            if (startIndex > -1) {
                pageParams.addParameter(RTCIdentifiers.PARAM_START_INDEX, new URLParameter(String.valueOf(startIndex)));
            }
            if (token != null) {
                pageParams.addParameter(RTCIdentifiers.PARAM_RESULT_TOKEN, new URLParameter(token.getUuidValue()));
            }
            pageParams.addParameter(OSLCCoreIdentifiers.PARAM_PAGE_SIZE, new URLParameter(String.valueOf(pageSize)));
            IRequestParameter parameter = fParameters.getParameter(OSLCCoreIdentifiers.PARAM_PROPERTIES);
            if (parameter != null) {
                pageParams.addParameter(OSLCCoreIdentifiers.PARAM_PROPERTIES, parameter);
            }
            parameter = fParameters.getParameter(OSLCCoreIdentifiers.PARAM_SELECT);
            if (parameter != null) {
                pageParams.addParameter(OSLCCoreIdentifiers.PARAM_SELECT, parameter);
            }
            parameter = fParameters.getParameter(OSLCCoreIdentifiers.PARAM_PREFIX);
            if (parameter != null) {
                pageParams.addParameter(OSLCCoreIdentifiers.PARAM_PREFIX, parameter);
            }
            try {
                // Scheme and authority are null, so the link is relative: the collection's path
                // plus the built query string. A URISyntaxException is rethrown as a
                // TeamRepositoryException.
                return new URI(null, null, ItemCollectionResource.this.getURI().getPath(), pageParams.toQueryString(false), null);
            } catch (URISyntaxException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }

    /**
     * Variant for every non-Core-2.0 version: gives both next and previous links and uses the
     * legacy page size and properties parameter names.
     */
    private class OslcDefaultCollectionResultProvider extends OslcCollectionResultProvider {

        private OslcDefaultCollectionResultProvider(RequestParameters parameters) {
            super(parameters);
        }

        @Override
        protected boolean includePreviousPage() {
            return true;
        }

        @Override
        protected URI createPageURI(int startIndex, int pageSize, UUID token) throws TeamRepositoryException {
            RequestParameters pageParams = new RequestParameters(fParameters.getOSLCVersion());
            if (startIndex > -1) {
                pageParams.addParameter(RTCIdentifiers.PARAM_START_INDEX, new URLParameter(String.valueOf(startIndex)));
            }
            if (token != null) {
                pageParams.addParameter(RTCIdentifiers.PARAM_RESULT_TOKEN, new URLParameter(token.getUuidValue()));
            }
            pageParams.addParameter(OSLCIdentifiers.PARAM_PAGE_SIZE, new URLParameter(String.valueOf(pageSize)));
            // Only properties is carried over here. Select and prefix are not copied for this
            // version.
            IRequestParameter parameter = fParameters.getParameter(OSLCIdentifiers.PARAM_PROPERTIES);
            if (parameter != null) {
                pageParams.addParameter(OSLCIdentifiers.PARAM_PROPERTIES, parameter);
            }
            try {
                return new URI(null, null, ItemCollectionResource.this.getURI().getPath(), pageParams.toQueryString(false), null);
            } catch (URISyntaxException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }
}
