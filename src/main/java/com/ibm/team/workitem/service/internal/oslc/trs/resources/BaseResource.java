package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Messages;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the resource per the OSLC Tracked Resource Set specification for representing the state of the resource managed by the TRS provider.
 * The composite patterns requires it to keep reference to some state information about the base, that in this case is the cutoffEvent.
 * 
 */
public class BaseResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {
    /** This is the reference to the resource handler definition in the space's resource handler config file */
    private final static String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.trs.base"; //$NON-NLS-1$
    /** This is the reference to the resource handler definition in the space's resource handler config file for the Empty Change Log case */
    private final static String EMPTY_LOG_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.trs.emptychangelog.base"; //$NON-NLS-1$

    /** This is the id of the variable identifying the cut off for a request to be used in paths */
    private final static String VAR_CUT_OFF = "cutOff"; //$NON-NLS-1$

    /** This is the URL of the requested repository */
    private final String fRequestRepositoryUrl;
    /** This is the service used to fetch repository items */
    private final IRepositoryItemService fRepositoryItemService;

    /** This is the resource associated with trs base:member if present */
    private TRSBaseMembersCollectionResource fBaseMembersCollectionResource;

    /** This is the event the change log is cut off at */
    private IChangeEvent fCutoffEvent = null;

    /**
     * This represents a trs:Base resource per specification.
     * 
     * @param resourceContext 
     * @param requestRepositoryUrl
     * @param queryService the queryService is a handler to the system on which the query is executed
     * @param repositoryItemService repositoryItemService is a handler to services to get related resources
     * @param auditableServer auditableServer is a handler to services to get history of resources
     * @param queryServer queryServer is used to query for work items
     * @param contributorService contributorService is a handler to services to get related resources
     * @param licenseService licenseService is a handler to services to check the license type
     */
    public BaseResource(ResourceContext resourceContext, String requestRepositoryUrl, IQueryService queryService, IRepositoryItemService repositoryItemService, IAuditableServer auditableServer, IQueryServer queryServer,
            IContributorService contributorService, ILicenseService licenseService) {
        super(resourceContext, "base", licenseService); //$NON-NLS-1$
        fRequestRepositoryUrl = requestRepositoryUrl;
        fRepositoryItemService = repositoryItemService;
    }

    /**
     * This creates an IPath to this resource
     * 
     * @param cutOff the event to cut off at, if cutOff is null, the path for the empty change log is used
     * @return the resource IPath
     */
    public static IPath createPath(IChangeEventHandle cutOff) {
        // A null cutoff selects the empty change log handler, whose path has no variable to bind.
        if (cutOff == null) {
            VariablePath p = ResourceHandlerRegistry.getInstance().getPath(EMPTY_LOG_HANDLER_ID);
            return p.bind(null);
        }

        Map<String, String> bindings = new HashMap<String, String>();
        // The cutoff event's UUID becomes the path variable that fetchCutoff later reads back.
        bindings.put(VAR_CUT_OFF, cutOff.getItemId().getUuidValue()); // trs base event id

        VariablePath p = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        return p.bind(bindings);
    }

    /**
     * Returns the child resource that corresponds to the property id of the collection, or null if none is found.
     * 
     * @param attribute  the IAttributeResource attribute
     * @param parameters the RequestParameters
     * @return an IResource representing the requested child resource
     * @throws TeamRepositoryException 
     * @throws BadRequestException  
     */
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The property depends on the requested OSLC version; a null property yields no child.
        Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
        if (property != null) {
            IChangeEvent cutOffEvent = getCutoffEvent();
            // The cutoff event is reported only on the first page; later pages of the same base do
            // not repeat it.
            if (JazzIdentifiers.TRS_BASE_PROPERTY_CUTOFF_EVENT.equals(property) && isFirstPage(parameters)) {
                IResource cutOffResource = null;
                if (cutOffEvent != null) {
                    // set cutoffEvent resource when first page
                    cutOffResource = ResourceHandlerRegistry.getInstance().getResource("changeEvent", cutOffEvent); //$NON-NLS-1$
                }
                // if not available, use a rdf:nil as the default value
                return cutOffResource != null ? cutOffResource : new URIResource(URI.create(RDFIdentifiers.NIL.toString()));
            }
            else if (RDFIdentifiers.MEMBER.equals(property)) {
                // The members collection is created on the first request and reused for the rest
                // of this resource's life.
                return getBaseMembersCollectionResource(parameters);
            }
        }
        return null;
    }

    /**
     * get cutoff event, fetching it on first use
     */
    private IChangeEvent getCutoffEvent() throws TeamRepositoryException {
        // Only a non-null result is cached, so an empty change log path refetches on every call,
        // each time finding nothing.
        if (fCutoffEvent == null) {
            fCutoffEvent = fetchCutoff(getContext(), fRepositoryItemService);
        }
        return fCutoffEvent;
    }

    /**
     * Returns the oslc:dcterms:title of the base resource
     * 
     * @throws TeamRepositoryException 
     *             if an error occurred while trying to fetch the title.
     * @throws BadRequestException 
     */
    public String getTitle () throws TeamRepositoryException, BadRequestException {
        return getBaseResourceTitle();
    }

    /**
     * check if page sequence equals to 1
     * 
     * @param parameters RequestParameters
     * @throws BadRequestException
     */
    private boolean isFirstPage(RequestParameters parameters) throws BadRequestException {
        // A missing page sequence parameter counts as the first page; otherwise only a value of
        // exactly 1 does.
        boolean isFirstPage = true;
        IRequestParameter pageSeqParam = parameters.getParameter(RTCIdentifiers.PARAM_PAGE_SEQUENCE);
        if (pageSeqParam != null) {
            int pageSeq = ResourceUtils.getInteger(pageSeqParam.getValue());
            isFirstPage = pageSeq == 1;
        }

        return isFirstPage;
    }

    /**
     * @return title of base resource
     */
    private static String getBaseResourceTitle() {
        return Messages.getClientString("TRSBaseResource.TITLE"); //$NON-NLS-1$
    }

    /**
     * get the TRSBaseMembersCollectionResource resource, creating it on first use
     *
     * @return TRSBaseMembersCollectionResource
     * @throws BadRequestException 
     * @throws TeamRepositoryException 
     */
    private TRSBaseMembersCollectionResource getBaseMembersCollectionResource(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The parameters of the first call fix the collection; later calls with other parameters
        // get the same instance.
        if (fBaseMembersCollectionResource == null) {
            fBaseMembersCollectionResource = new TRSBaseMembersCollectionResource(getContext(), parameters, fRequestRepositoryUrl);
        }
        return fBaseMembersCollectionResource;
    }

    /**
     * Paging is decided by the members collection, creating it if it does not yet exist.
     */
    public boolean hasPagedResponse(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        return getBaseMembersCollectionResource(parameters).isPaged(parameters);
    }

    /**
     * Fetch cutoff resource from resource path
     * 
     * @return cutoff or null if from non-active tracking change log(so called empty change log path)
     * @throws TeamRepositoryException
     */
    public static IChangeEvent fetchCutoff(ResourceContext context, IRepositoryItemService irip) throws TeamRepositoryException {
        IChangeEvent ce = null;

        String cutOff = context.getPathVariable(VAR_CUT_OFF);

        // Both an absent and an empty cutoff variable mean the empty change log path and return
        // null.
        if (cutOff != null && !cutOff.isEmpty()) {
            // UUID.valueOf parses the path text, so a malformed cutoff id fails here before any
            // fetch.
            IChangeEventHandle ceh = (IChangeEventHandle) IChangeEvent.ITEM_TYPE.createItemHandle(UUID.valueOf(cutOff), null);
            ce = (IChangeEvent) irip.fetchItem(ceh, IRepositoryItemService.COMPLETE);
        }
        return ce;
    }
}
