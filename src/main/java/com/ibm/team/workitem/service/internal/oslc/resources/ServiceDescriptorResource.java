/*
 * Serves a per-project-area OSLC service descriptor: it builds an ordered list of service entries
 * (home, creation factories, a query, creation and selection dialogs, filters) and renders it as
 * XML. Entry URIs come either from configured URL templates filled by createURI or from the paths
 * of sibling collection resources for the same project area. The project area is identified by the
 * projectAreaId path variable that createPath binds and getProjectAreaHandle reads back. The
 * resolved project area and its work item types are cached in fields on first use, so one instance
 * reuses them across calls. Dialog URIs get a work item type parameter taken from OSLC type
 * bindings, with a name search over the project's types as fallback.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IWorkItemConfiguration;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.representations.XMLServiceDescriptorRepresentation;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDescriptorResource extends Resource {

    /**
     * The URL strings are kept as given; they are templates that createURI fills with project area
     * data each time a URI is built.
     */
    public ServiceDescriptorResource(ResourceContext context, IWorkItemCommon workItemCommon, String pickerUrl,
            String creationDialogUrl, String projectAreaUrl, String consumerRegistry, String homeUrl) {
        super(context, "serviceDescriptor"); //$NON-NLS-1$
        fWorkItemCommon = workItemCommon;
        fPickerURL = pickerUrl;
        fCreationDialogURL = creationDialogUrl;
        fProjectAreaURL = projectAreaUrl;
        fConsumerRegistry = consumerRegistry;
        fHomeURL = homeUrl;
    }

    /**
     * Binds the project area UUID into the variable path registered under HANDLER_ID, giving the
     * path that routes to this resource; the variable name matches the one getProjectAreaHandle
     * reads.
     */
    public static IPath createPath(IProjectAreaHandle projectArea) {
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        return variablePath.bind(bindings);
    }

    public URI getDetailsURI() throws TeamRepositoryException, BadRequestException {
        return createURI(fProjectAreaURL);
    }
    
    public URI getConsumerRegistryURI() throws TeamRepositoryException, BadRequestException {
        return createURI(fConsumerRegistry);
    }
    
    
    /**
     * Builds all twelve entries on each call, with no caching. The unattended factory and the
     * simple query share the work item collection URI, and the default flag marks the preferred
     * entry within a type. The home entry and the three filters never get setDefault called.
     */
    public List<ServiceDescriptor> getServiceDescriptors() throws BadRequestException, TeamRepositoryException {
        List<ServiceDescriptor> descriptors = new ArrayList<ServiceDescriptor>();

        URI workItemCollectionURI = getWorkItemCollectionURI();
        ServiceDescriptor defaultCreationFactory = new ServiceDescriptor(ServiceDescriptor.Type.FACTORY,
                Messages.getClientString("ServiceDescriptorsResource.UNATTENDED_CREATE"), workItemCollectionURI, //$NON-NLS-1$
                null);
        defaultCreationFactory.setDefault(true);

        ServiceDescriptor simpleQuery = new ServiceDescriptor(ServiceDescriptor.Type.QUERY,
                Messages.getClientString("ServiceDescriptorsResource.CQL_QUERIES"), workItemCollectionURI, null); //$NON-NLS-1$
        simpleQuery.setDefault(true);

        URI draftCollectionURI = getDraftCollectionURI();
        ServiceDescriptor attendedCreationFactory = new ServiceDescriptor(ServiceDescriptor.Type.FACTORY, Messages
                .getClientString("ServiceDescriptorResource.DRAFTS_FACTORY_TITLE"), draftCollectionURI, DRAFTS_ID); //$NON-NLS-1$
        attendedCreationFactory.setDefault(false);

        URI workItemSelectionURI = createURI(fPickerURL);
        ServiceDescriptor workItemSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages
                .getClientString("ServiceDescriptorsResource.WEB_DIALOG"), workItemSelectionURI, null); //$NON-NLS-1$
        workItemSelectionDialog.setDefault(true);
        workItemSelectionDialog.setPreferredWidth(SELECTION_WIDTH);
        workItemSelectionDialog.setPreferredHeight(SELECTION_HEIGHT);

        // The same picker template is reused, with the work item type resolved for the "defect"
        // OSLC type appended.
        URI defectSelectionURI = createDialogURI(fPickerURL, "defect"); //$NON-NLS-1$
        ServiceDescriptor defectSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages
                .getClientString("ServiceDescriptorsResource.WEB_DIALOG_DEFECT"), defectSelectionURI, "defect"); //$NON-NLS-1$ //$NON-NLS-2$
        defectSelectionDialog.setDefault(false);
        defectSelectionDialog.setPreferredWidth(SELECTION_WIDTH);
        defectSelectionDialog.setPreferredHeight(SELECTION_HEIGHT);
        
        URI planItemSelectionURI = createDialogURI(fPickerURL, "planItem"); //$NON-NLS-1$
        ServiceDescriptor planItemSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages
                .getClientString("ServiceDescriptorsResource.WEB_DIALOG_REQ"), planItemSelectionURI, "planItem"); //$NON-NLS-1$ //$NON-NLS-2$
        planItemSelectionDialog.setDefault(false);
        planItemSelectionDialog.setPreferredWidth(SELECTION_WIDTH);
        planItemSelectionDialog.setPreferredHeight(SELECTION_HEIGHT);

        URI defectCreationURI = createDialogURI(fCreationDialogURL, "defect"); //$NON-NLS-1$
        ServiceDescriptor defectCreationDialog = new ServiceDescriptor(ServiceDescriptor.Type.CREATION_DIALOG, Messages
                .getClientString("ServiceDescriptorsResource.CREATION_DIALOG"), defectCreationURI, "defect"); //$NON-NLS-1$ //$NON-NLS-2$
        defectCreationDialog.setDefault(true);
        defectCreationDialog.setPreferredWidth(CREATION_WIDTH);
        defectCreationDialog.setPreferredHeight(CREATION_HEIGHT);

        URI planItemCreationURI = createDialogURI(fCreationDialogURL, "planItem"); //$NON-NLS-1$
        ServiceDescriptor planItemCreationDialog = new ServiceDescriptor(ServiceDescriptor.Type.CREATION_DIALOG, Messages
                .getClientString("ServiceDescriptorsResource.CREATION_DIALOG_REQ"), planItemCreationURI, "planItem"); //$NON-NLS-1$ //$NON-NLS-2$
        planItemCreationDialog.setDefault(false);
        planItemCreationDialog.setPreferredWidth(CREATION_WIDTH);
        planItemCreationDialog.setPreferredHeight(CREATION_HEIGHT);

        URI openItemsFilterURI = getCALMFilterURI("openItems"); //$NON-NLS-1$
        ServiceDescriptor openItemsFilter = new ServiceDescriptor(ServiceDescriptor.Type.FILTER, Messages
                .getClientString("ServiceDescriptorResource.OPEN_FILTER_TITLE"), openItemsFilterURI, "openItems"); //$NON-NLS-1$ //$NON-NLS-2$
        
        URI resolvedItemsFilterURI = getCALMFilterURI("resolvedItems"); //$NON-NLS-1$
        ServiceDescriptor blockedItemsFilter = new ServiceDescriptor(ServiceDescriptor.Type.FILTER, Messages
                .getClientString("ServiceDescriptorResource.RESOLVED_FILTER_TITLE"), resolvedItemsFilterURI, "resolvedItems"); //$NON-NLS-1$ //$NON-NLS-2$
        
        URI readyForTestingItemsFilterURI = getCALMFilterURI("readyForTesting"); //$NON-NLS-1$
        ServiceDescriptor readyForTestingItemsFilter = new ServiceDescriptor(ServiceDescriptor.Type.FILTER, Messages
                .getClientString("ServiceDescriptorResource.READY_FOR_TESTING_FILTER_TITLE"), readyForTestingItemsFilterURI, "readyForTesting"); //$NON-NLS-1$ //$NON-NLS-2$

        URI homeURI = getHomeURI();
        ServiceDescriptor homeDescriptor = new ServiceDescriptor(ServiceDescriptor.Type.HOME, Messages
                .getClientString("ServiceDescriptorResource.HOME_TITLE"), homeURI, null); //$NON-NLS-1$
        // Entries are added in this fixed order, which is the order the returned list has.
        descriptors.add(homeDescriptor);

        descriptors.add(defaultCreationFactory);
        descriptors.add(attendedCreationFactory);

        descriptors.add(simpleQuery);

        descriptors.add(defectCreationDialog);
        descriptors.add(planItemCreationDialog);

        descriptors.add(workItemSelectionDialog);
        descriptors.add(defectSelectionDialog);
        descriptors.add(planItemSelectionDialog);

        descriptors.add(openItemsFilter);
        descriptors.add(blockedItemsFilter);
        descriptors.add(readyForTestingItemsFilter);

        return descriptors;
    }

    private URI getHomeURI() throws TeamRepositoryException, BadRequestException {
        return createURI(fHomeURL);
    }

    /**
     * Appends the type as a query parameter whose name is the percent-encoded "dc:type" (the
     * doubled % in the format yields one literal %). It joins with '&', so the template is
     * expected to carry a query already; for example "web/picker?x=1" with type "defect" gives
     * "web/picker?x=1&dc%3Atype=defect". The type identifier itself is not encoded.
     */
    private URI createDialogURI(String creationDialogUrl, String oslcTypeId) throws TeamRepositoryException, BadRequestException {
        URI baseURI = createURI(creationDialogUrl);
        String typeIdentifier = getTypeIdentifier(oslcTypeId);
        String uri = String.format("%s&dc%%3Atype=%s", baseURI.toString(), typeIdentifier); //$NON-NLS-1$
        return URI.create(uri);
    }

    /**
     * The cast requires the IWorkItemCommon to be a WorkItemCommon, otherwise a ClassCastException
     * follows. When the project area has no binding for the OSLC type, "planItem" falls back to
     * searching for "story" and every other type id to searching for "defect".
     */
    private String getTypeIdentifier(String oslcTypeId) throws TeamRepositoryException, BadRequestException {
        IWorkItemConfiguration configuration = ((WorkItemCommon) fWorkItemCommon).getWorkItemConfiguration();
        String workItemTypeId = configuration.getOSLCTypeBinding(getProjectArea(), oslcTypeId, null);
        if (workItemTypeId == null) {
            workItemTypeId = getTypeIdentifierFallback("planItem".equals(oslcTypeId) ? "story" : "defect"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return workItemTypeId;
    }

    /**
     * Among types whose lowercased identifier contains the pattern, keeps the shortest identifier,
     * and the first one found on a tie. For example, with "com.x.defect" and "defect" both
     * present, "defect" wins. With no match at all the literal "defect" is returned.
     */
    private String getTypeIdentifierFallback(String typePattern) throws TeamRepositoryException, BadRequestException {
        List<IWorkItemType> types = findWorkItemTypes();
        String typeIdentifier = null;
        for (IWorkItemType type : types) {
            // The patterns passed in are lowercase, so this makes the match case-insensitive while
            // the returned identifier keeps its own case.
            if (type.getIdentifier().toLowerCase().contains(typePattern)) {
                if (typeIdentifier == null || type.getIdentifier().length() < typeIdentifier.length()) {
                    typeIdentifier = type.getIdentifier();
                }
            }
        }
        return typeIdentifier == null ? "defect" : typeIdentifier; //$NON-NLS-1$
    }

    /**
     * Only one placeholder is filled: when the name placeholder is present, the id placeholder is
     * left untouched. The name is URL-encoded, the UUID is inserted as is. A null value throws
     * NullPointerException, and an empty one throws StringIndexOutOfBoundsException at the
     * leading-character check.
     */
    private URI createURI(String configurationValue) throws TeamRepositoryException, BadRequestException {
        try {
            if (configurationValue.contains(PLACEHOLDER_NAME)) {
                configurationValue = configurationValue.replace(PLACEHOLDER_NAME, HttpUtils.urlEncode(getProjectArea().getName()));
            } else if (configurationValue.contains(PLACEHOLDER_ID)) {
                configurationValue = configurationValue.replace(PLACEHOLDER_ID, getProjectAreaHandle().getItemId().getUuidValue());
            }

            // Strips one leading slash so the result is a relative URI, e.g.
            // "/web/projects/{projectAreaId}" becomes "web/projects/<uuid>".
            if (configurationValue.charAt(0) == '/') {
                configurationValue = configurationValue.substring(1);
            }
            return new URI(configurationValue);
        } catch (URISyntaxException e) {
            // Syntax errors are rethrown as TeamRepositoryException, so callers handle a single
            // repository failure type.
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Builds the sibling filter resource only to read its context path. URI.create throws
     * IllegalArgumentException if that path is not a valid URI, and the two helpers below behave
     * the same way.
     */
    private URI getCALMFilterURI(String filterId) throws BadRequestException {
        IPath path = CALMFilterCollectionResource.createResource(getProjectAreaHandle(), filterId).getContext().getPath();
        return URI.create(path.toString());
    }

    private URI getWorkItemCollectionURI() throws BadRequestException {
        IPath path = WorkItemCollectionResource.createResource(getProjectAreaHandle()).getContext().getPath();
        return URI.create(path.toString());
    }

    private URI getDraftCollectionURI() throws BadRequestException {
        IPath path = WorkItemDraftCollectionResource.createResource(getProjectAreaHandle()).getContext().getPath();
        return URI.create(path.toString());
    }

    /**
     * Recomputed on every call from the request path variable, unlike the project area and type
     * list, which are cached.
     */
    private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
        return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(
                VAR_PROJECT_AREA_ID));
    }

    /**
     * The first call fetches the project area from the repository using the default profile. Later
     * calls, including those made by getTitle and getDescription, reuse the stored object.
     */
    private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
        if (fProjectArea == null) {
            fProjectArea = (IProjectArea) fWorkItemCommon.getAuditableCommon().resolveAuditable(getProjectAreaHandle(),
                    ItemProfile.PROJECT_AREA_DEFAULT, null);
        }
        return fProjectArea;
    }

    /**
     * Loaded once per instance and reused by every fallback lookup in getServiceDescriptors.
     */
    private List<IWorkItemType> findWorkItemTypes() throws TeamRepositoryException, BadRequestException {
        if (fTypes == null) {
            fTypes = fWorkItemCommon.findWorkItemTypes(getProjectAreaHandle(), null);
        }
        return fTypes;
    }

    @Override
    public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
        for (ContentType contentType : request.getRequestedContentTypes()) {
            if (ContentType.XML.sameMimeType(contentType) || ContentType.OSLC_SERVICE_XML.sameMimeType(contentType)) {
                return new XMLServiceDescriptorRepresentation(this, request, fWorkItemCommon.getAuditableCommon()
                        .getPublicRepositoryURI());
            }
        }
        throw new UnacceptableMediaTypeException(request.getRequestedContentTypes().toString());
    }

    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return getProjectArea().getName();
    }

    /**
     * The localized template receives the project area name as its single bound argument.
     */
    public String getDescription() throws TeamRepositoryException, BadRequestException {
        return NLS.bind(Messages.getClientString("ServiceDescriptorsResource.SERVICE_DESCRIPTION_PROJECT"), getProjectArea() //$NON-NLS-1$
                .getName());
    }

    public String getContributorTitle() {
        return Messages.getClientString("ServiceDescriptorsResource.RTC_WORK_ITEMS"); //$NON-NLS-1$
    }

    public String getContributorIdentifier() {
        return "com.ibm.team.workitem"; //$NON-NLS-1$
    }

    public URI getContributorIcon() {
        return CONTRIBUTOR_ICON;
    }

    public String getVersion() {
        return "1.0"; //$NON-NLS-1$
    }

    /**
     * The variable name shared by createPath when binding and getProjectAreaHandle when reading.
     */
    private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.serviceDescriptors"; //$NON-NLS-1$
    /**
     * Template tokens that createURI replaces; the name token is checked first.
     */
    private static final String PLACEHOLDER_ID = "{projectAreaId}"; //$NON-NLS-1$
    private static final String PLACEHOLDER_NAME = "{projectAreaName}"; //$NON-NLS-1$

    private static final String DRAFTS_ID = "drafts"; //$NON-NLS-1$

    /**
     * Preferred sizes are CSS pixel strings, applied to all three selection dialogs; the creation
     * sizes below are used by both creation dialogs.
     */
    private static final String SELECTION_WIDTH = "550px"; //$NON-NLS-1$

    private static final String SELECTION_HEIGHT = "360px"; //$NON-NLS-1$

    private static final String CREATION_WIDTH = "740px"; //$NON-NLS-1$

    private static final String CREATION_HEIGHT = "510px"; //$NON-NLS-1$

    private static final URI CONTRIBUTOR_ICON = URI.create("web/com.ibm.team.rtc.web/ui/graphics/UICustomizations/RationalTeamConcert.ico"); //$NON-NLS-1$

    private final IWorkItemCommon fWorkItemCommon;

    private final String fPickerURL;

    private final String fCreationDialogURL;

    private final String fProjectAreaURL;
    
    private final String fConsumerRegistry;

    private final String fHomeURL;

    /**
     * Null until the first getProjectArea call, then holds the resolved project area for the rest
     * of this instance's life.
     */
    private IProjectArea fProjectArea;

    /**
     * Null until the first findWorkItemTypes call.
     */
    private List<IWorkItemType> fTypes;


}
