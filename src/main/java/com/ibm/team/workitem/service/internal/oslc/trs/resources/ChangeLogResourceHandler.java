/*
 * Serves the change log of the Tracked Resource Set: the handler builds a TRSChangeLogResource
 * either from a request context or, when given a ChangeEventsProvider key, from a context bound to
 * this handler's registered path. The log resource exposes two child properties: the list of
 * changes, which is built at most once per instance and then cached, and a link to the previous
 * page. The changes list starts either from a stored query page named by a result token and a
 * start index, or from a new query from a last-read change time. The previous link writes the
 * retention time, the next page's token and position, and the last read change time into query
 * parameters, so a later request can carry on where this one stopped.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;

/**
 * Handler for the resources representing the change log used by the Tracked Resource Set protocol implementation
 */
public class ChangeLogResourceHandler extends AbstractService implements IResourceHandler {

    /**
     * The maximum size of the page of the change events.
     */
    public static final int MAX_CHANGE_EVENTS_PER_PAGE = 100;
    /**
     * The period of time to cover by a single database access in the change events iteration.
     */
    public static final long SINGLE_CHUNK_PERIOD = 12 * 60 * 60 * 1000L;//12hrs

    /**
     * Key used by createContext to look up this handler's variable path in the
     * ResourceHandlerRegistry.
     */
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.trs.changelog"; //$NON-NLS-1$

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.oslc.ResourceContext)
     */
    public IResource getResource(ResourceContext context) {
        // No provider is passed, so the provider and the changes list are built later from the
        // request parameters, when getChanges or the previous link is first asked for.
        return new TRSChangeLogResource(context, null);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.IResourceHandler#getResourceFor(java.lang.String, java.lang.Object)
     */
    public IResource getResourceFor(String type, Object key) {
        // The type argument is ignored; only a ChangeEventsProvider key yields a resource, and any
        // other key, null included, gives null.
        if (key instanceof ChangeEventsProvider) {
            return new TRSChangeLogResource(createContext(), (ChangeEventsProvider) key);
        }
        return null;
    }

    private ResourceContext createContext() {
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        // The path is bound with an empty variable map, so no path variables are filled in.
        IPath actualPath = variablePath.bind(java.util.Collections.<String, String> emptyMap());
        ResourceContext context = new ResourceContext(actualPath, variablePath.getVariablePath());
        return context;
    }

    private ITimeService getTimeService() {
        return (ITimeService) getService(ITimeService.class);
    }
    
    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }    

   private IQueryService getQueryService() {
        return (IQueryService) getService(IQueryService.class);
    }        

    private ILicenseService getLicenseService() {
        return (ILicenseService) getService(ILicenseService.class);
    }  

    /**
     * Resource representing the change log used by the Tracked Resource Set protocol implementation
     */
    public class TRSChangeLogResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {

        /**
         * Once set, from the constructor or from the request parameters, the provider is reused by
         * both getChanges and getPreviousPageURI, so the changes query and the retention time in
         * the previous link come from the same provider.
         */
        private ChangeEventsProvider fChangeEventsProvider = null;
        private ChangesResource fChanges = null;

        public TRSChangeLogResource(ResourceContext context, ChangeEventsProvider changeEventsProvider) {
            super(context, "changeLog", getLicenseService()); //$NON-NLS-1$
            fChangeEventsProvider = changeEventsProvider;
            if (fChangeEventsProvider != null) {
                // The cast on null picks the Timestamp constructor overload rather than the
                // IItemQueryPage one, so the changes list runs a fresh query with no since time.
                fChanges = new ChangesResource(getContext(), (Timestamp) null, fChangeEventsProvider, getRepositoryItemService(), getQueryService(), getTimeService(), getLicenseService());
            }
        }

        /* (non-Javadoc)
         * @see com.ibm.team.workitem.service.internal.oslc.ICompositeResource#getChildResource(com.ibm.team.workitem.service.internal.oslc.IAttributeResource, com.ibm.team.workitem.service.internal.oslc.RequestParameters)
         */
        public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            // The property is resolved for the request's OSLC version; a null property, or one
            // other than changes or previous, yields no child.
            Property property = attributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
            if (property != null) {
                if (JazzIdentifiers.CHANGE_LOG_PROPERTY_CHANGES.equals(property)) {
                    return getChanges(parameters);
                } else if (JazzIdentifiers.CHANGE_LOG_PROPERTY_PREVIOUS.equals(property)) {
                    URI previousPage = getPreviousPageURI(parameters);
                    // With no further page there is no previous link, and the method falls through
                    // to return null.
                    if (previousPage != null) {
                        // The relative page URI is wrapped as a service alias reference under
                        // "oslc" against the request's repository URL.
                        return new URIResource(ResourceUtils.createServiceAliasReference(
                                ChangeLogResourceHandler.this.getRequestRepositoryURL(), "oslc", previousPage)); //$NON-NLS-1$
                    }
                }
            }
            return null;
        }

        /* (non-Javadoc)
         * @see com.ibm.team.workitem.service.internal.oslc.resources.Resource#getTitle()
         */
        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return null;
        }

        public ChangesResource getChanges(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            // Built only once: later calls return the same list even when given different
            // parameters. The provider is resolved first because both constructors need it.
            if (fChanges == null) {
                ChangeEventsProvider changeEventsProvider = getChangeEventsProvider(parameters);
                // A stored page named in the request takes precedence over the last-read time;
                // when there is none, or its query has expired, the list queries from the since
                // value instead.
                IItemQueryPage changeEvents =  fetchChangeEventsFromCache(parameters);
                if (changeEvents != null) {
                    fChanges = new ChangesResource(getContext(), changeEvents, changeEventsProvider, getRepositoryItemService(), getQueryService(), getTimeService(), getLicenseService());
                } else {
                    fChanges = new ChangesResource(getContext(), getSinceParamValue(parameters), changeEventsProvider, getRepositoryItemService(), getQueryService(), getTimeService(), getLicenseService());
                }
            }
            return fChanges;
        }

        private ChangeEventsProvider getChangeEventsProvider(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            // The non-truncation time comes from an RFC 3339 request parameter, or else from the
            // default period of the tracked resource set; a malformed value becomes a
            // BadRequestException.
            if (fChangeEventsProvider == null) {
                try {
                    IRequestParameter nonTruncationTimeParam = parameters.getParameter(RTCIdentifiers.PARAM_NON_TRUNCATION_TIME);
                    Timestamp nonTruncationTime = null;
                    if (nonTruncationTimeParam != null) {
                        nonTruncationTime = DateUtils.parseTimeRFC3339(nonTruncationTimeParam.getValue());
                    } else {
                        nonTruncationTime = TrackedResourceSetResourceHandler.TrackedResourceSetResource.getDefaultNonTruncationPeriod(getTimeService());
                    }
                    // Each database access covers 12 hours, which is 43,200,000 ms, and a page
                    // holds at most 100 change events.
                    fChangeEventsProvider = new ChangeEventsProvider(nonTruncationTime, SINGLE_CHUNK_PERIOD, MAX_CHANGE_EVENTS_PER_PAGE);
                } catch (ParseException e) {
                    throw new BadRequestException(e.getLocalizedMessage(), e);
                }
            }
            return fChangeEventsProvider;
        }

        private IItemQueryPage fetchChangeEventsFromCache(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            IRequestParameter resultTokenParam = parameters.getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
            // Both the result token and the start index are needed; if either one is missing, a
            // fresh query is used.
            if (resultTokenParam == null) {
                return null;
            }
            IRequestParameter startIndexParam = parameters.getParameter(RTCIdentifiers.PARAM_START_INDEX);
            if (startIndexParam == null) {
                return null;
            }
            UUID pageUUID = ResourceUtils.getUUID(resultTokenParam.getValue());
            int startIndex = ResourceUtils.getInteger(startIndexParam.getValue());
            try {
                // Fetches up to 100 handles from the stored query at the given start index. An
                // expired query gives null, so the caller falls back to the since time.
                return (IItemQueryPage) getQueryService().fetchPage(pageUUID, startIndex, MAX_CHANGE_EVENTS_PER_PAGE);
            } catch (QueryExpiredException e) {
                return null;
            }
        }

        private Timestamp getSinceParamValue(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            Timestamp sinceParamValue = null;
            try {
                IRequestParameter param = parameters.getParameter(RTCIdentifiers.PARAM_LAST_READ_CHANGE_TIME);
                // A missing parameter leaves since as null; only a value that fails to parse is
                // rejected as a bad request.
                if (param != null) {
                    sinceParamValue = DateUtils.parseTimeRFC3339(param.getValue());
                }
            } catch (ParseException e) {
                throw new BadRequestException(e.getLocalizedMessage(), e);
            }
            return sinceParamValue;
        }
        
        private URI getPreviousPageURI(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            // Calling getChanges here forces the changes to be read, which fills in the next page
            // and the last read change time used below.
            ChangesResource changes = getChanges(parameters);
            IItemQueryPage nextPage = changes.getNextPage();
            if (nextPage == null) {
                return null; // no more pages
            }
            RequestParameters queryParams = new RequestParameters(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);
            // The retention time is sent back as the non-truncation time, so the next request
            // rebuilds its provider with the same cut-off instead of the default period.
            queryParams.addParameter(RTCIdentifiers.PARAM_NON_TRUNCATION_TIME, new URLParameter(DateUtils.formatTimeRFC3339(getChangeEventsProvider(parameters).getRetentionTime())));
            queryParams.addParameter(RTCIdentifiers.PARAM_RESULT_TOKEN, new URLParameter(nextPage.getToken().getUuidValue()));
            queryParams.addParameter(RTCIdentifiers.PARAM_START_INDEX, new URLParameter(String.valueOf(nextPage.getStartPosition())));
            // Included only when at least one event was read. It lets the next request resume by
            // time if the result token has expired by then.
            Timestamp sinceParamValue = changes.getLastReadChangeTime();
            if (sinceParamValue != null) {
                queryParams.addParameter(RTCIdentifiers.PARAM_LAST_READ_CHANGE_TIME, new URLParameter(DateUtils.formatTimeRFC3339(sinceParamValue)));
            }
            try {
                // Scheme, authority and fragment are null, so the result is a relative URI: this
                // resource's URI string as the path plus the encoded query; a syntax error is
                // rethrown as a TeamRepositoryException.
                return new URI(null, null, getURI().toString(), queryParams.toQueryString(false), null);
            } catch (URISyntaxException e) {
                throw new TeamRepositoryException(e);
            }
        }
   }
}
