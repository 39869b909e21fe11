package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Size;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCTypes;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.IWorkItemConfiguration;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentation;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * Returns the description for a Change Request item.
 */
public class ChangeRequestServiceDescriptionProvider extends AbstractService implements IItemServiceDescriptionProvider {

	/**
	 * Return the service description for an item with the given type 
	 */
    @Override
    public IItemServiceDescription getServiceDescription(IProjectArea projectArea, String itemIdentifier, String version) {
    	// A new description is built on every call, so the type cache inside it lasts only for
    	// that one description.
    	return new ChangeRequestServiceDescription(projectArea, itemIdentifier, version);
    }
	
	/**
	 * The OSLC type value representing a Change Request
	 */
	private static final String CHANGE_REQUEST_TYPE = "http://open-services.net/ns/cm#ChangeRequest";
    
	/**
	 * An additional usage for service descriptor's for the CM capability for an embedded capability.  
	 */
	private static final String EMBEDDED_CM_MODULE_ID = "embedded-cm";
	
	/**
	 * The usage id for a drafts collection
	 */
	private static final String DRAFTS_ID = "drafts";
	
	/**
	 * OSLC 2.0 usage for defects
	 */
	private static final String DEFECT_V2 = "http://open-services.net/ns/cm#defect";
	
	/**
	 * OSLC 2.0 usage for tasks
	 */
	private static final String TASK_V2 = "http://open-services.net/ns/cm#task";
	
	/**
	 * OSLC 2.0 usage for plan items
	 */
    private static final String PLAN_ITEM_V2 = "http://open-services.net/ns/cm#planItem";
    
    /**
     * OSLC 2.0 usage for requirement change requests
     */
    private static final String REQUIREMENT_CR_V2 = "http://open-services.net/ns/cm#requirementsChangeRequest";
    
    /**
     * The module path used to install a module into the creation dialog.
     */
    private static final String CREATION_DIALOG_MODULE = "com.ibm.team.workitem.WICreationDialog";
    
	/**
     * The project area query part for all capabilities links.
     */
    private static final String PROJECT_QUERY = "?projectAreaId={projectAreaId}";
    
    /**
     * The dialog argument to indicate that a link to login should be embedded in dialog. 
     */
    private static final String NO_LOGIN_DIALOG_ARG = "showLoginLink=true";
    
    /**
     * The dialog arg to indicate whether the picker should allow multiple picks or not.
     */
    private static final String ALLOWS_MULTIPLE = "allowsMultiple=true";

    /**
     * The home location to use as the home link.
     */
    private static final String HOME_URL =  "web/projects/{projectAreaName}#action=com.ibm.team.workitem.viewWelcome"; //$NON-NLS-1$

    
    /**
     * The attended selection location to use.
     */
    private static final String SELECTION_DIALOG_PATH =  "_ajax-modules/com.ibm.team.workitem.WIPicker" + PROJECT_QUERY + '&' + NO_LOGIN_DIALOG_ARG + '&' + ALLOWS_MULTIPLE; //$NON-NLS-1$
    
    /**
     * The module path into the embeddable CM module. 
     */
    private static final String EMBEDDED_CM_MODULE_PATH =  "web/com.ibm.team.workitem.web/ui/internal/module/WorkItemGadget.xml" + "?projectAreaItemId={projectAreaId}"; //$NON-NLS-1$

    /**
     * Fragment prefix for the RPC that opens the new work item editor. The work item type
     * identifier is appended directly after "type=".
     */
    private static final String RPC_CREATE_WI_FRAGMENT = "action=com.ibm.team.workitem.newWorkItem&type=";
    
    /**
     * Fragment for the RPC that opens the queries page.
     */
    private static final String RPC_QUERY_PAGE_FRAGMENT = "action=com.ibm.team.workitem.viewQueries";
    
    /**
     * Service id set on every RPC descriptor below, so clients route all of them through the same
     * action request.
     */
    private static final String RPC_ACTION_SERVICE_ID = "OSLC_requestAction";
    
    /**
     * The name of the inline editor presentation to retrieve information from
     */
    private static final String INLINE_EDITOR_PRESENTATION_ID = "com.ibm.team.workitem.web.inline";
    
    /**
     * Name of the property in the tab descriptor that specifies the default/initial inline editor encoded width value.
     */
    private static final String INITIAL_WIDTH = "initialWidth";
    
    /**
     * Name of the property in the tab descriptor that specifies the default/initial inline editor encoded height value.
     */
    private static final String INITIAL_HEIGHT = "initialHeight";
    
    /**
     * Describes the Change Request (OSLC CM) capability of one project area. It caches the
     * project's work item types and the work item library on first use, so one instance reflects
     * the types as they were when first read.
     */
    public class ChangeRequestServiceDescription implements IItemServiceDescription {
	
    	private final String fHomeURL;

		private final String fSelectionDialogPath;
		
		private final String fEmbeddedCMModulePath;
		
		/**
		 * The parent type identifier to base the description on.
		 */
		private final String fItemIdentifier;
		
		/**
		 * The version of OSLC used for links
		 */
		private final String fVersion;
		
		/**
		 * The project area that contains the item's type.
		 */
		private final IProjectArea fProjectArea;

		/**
		 * Filled lazily by findWorkItemTypes(). It is shared by factory creation and by the type
		 * fallback, so the types are fetched at most once per description.
		 */
		private List<IWorkItemType> fTypes;
		
		/**
		 * Filled lazily by getWorkItemCommon().
		 */
		private WorkItemServer fWorkItemCommon;
    	
    	public ChangeRequestServiceDescription(IProjectArea projectArea, String itemIdentifier, String version) {
    		fProjectArea = projectArea;
    		fItemIdentifier = itemIdentifier;
    		fVersion = version;
    		
    		fHomeURL = HOME_URL;
    		// This path still holds the "{projectAreaId}" token. createURI() replaces it when the
    		// selection dialog URI is built.
    		fSelectionDialogPath = SELECTION_DIALOG_PATH;
    		// This path holds "{projectAreaId}" in its query. createURI() substitutes it with the
    		// project area's item id.
    		fEmbeddedCMModulePath = EMBEDDED_CM_MODULE_PATH;
    	}

		/* (non-Javadoc)
		 * @see com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription#getIdentifier()
		 */
		@Override
		public String getIdentifier() {
			return fItemIdentifier;
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription#getVersion()
		 */
		@Override
		public String getVersion() {
			return fVersion;
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription#getDomain()
		 */
		@Override
		public String getDomain() {
			return "http://open-services.net/ns/cm#";
		}

		/**
		 * The URL to retrieve the selection dialog for picking work items.
		 */
		private String getSelectionDialogURL() {
			return fSelectionDialogPath;
		}
		
		/**
		 * The URL to retrieve the embedded module for change management. 
		 */
		private String getEmbeddedCMModulePath() {
			return fEmbeddedCMModulePath;
		}
		
		private String getHomeURI() throws TeamRepositoryException {
			return fHomeURL;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription#getServiceDescriptors()
		 */
		@Override
		public List<ServiceDescriptor> getServiceDescriptors(Version version) throws TeamRepositoryException  {
			// Descriptor order follows the numbered steps below: home, factories, drafts, query,
			// dialogs, filters, module, RPCs.
			List<ServiceDescriptor> descriptors = new ArrayList<ServiceDescriptor>();
			
			// BadRequestException from resource URI resolution is wrapped as
			// TeamRepositoryException, which is the only checked exception this method declares.
			try {

			URI workItemCollectionURI = getWorkItemCollectionURI();
			
			// HOME_URL holds "{projectAreaName}", so the project name is URL-encoded into the
			// path. The "#action=..." part stays as the URI fragment, which step 10 reuses.
			URI homeURI = createURI(getHomeURI());
			// No usage	for home link
			ServiceDescriptor homeDescriptor = new ServiceDescriptor(ServiceDescriptor.Type.HOME, Messages.getClientString("ChangeRequestServiceDescription.HOME_TITLE"), homeURI, null, new String[] { CHANGE_REQUEST_TYPE } ); //$NON-NLS-1$
			descriptors.add(homeDescriptor);
			
			// 1) Create a list of creation factories from the work item types belonging
			// to the project area
			List<IWorkItemType> types = findWorkItemTypes();
			// When the project has no work item types, neither the per-type factories nor the
			// unattended factory are added. The drafts, query, dialog, filter, module and RPC
			// descriptors still are.
			if (types != null && types.size() > 0) {
				// Create a map of all project's work item types to OSLC CM Change Request types
				String[] oslcTypes = OSLCTypes.getOSLCTypes();
				// Inverts the configuration's OSLC-type-to-work-item-types bindings into work item
				// type id -> OSLC types. Each list keeps the order of OSLCTypes.getOSLCTypes(). A
				// work item type bound to several OSLC types gets several entries.
				Map<String, List<String>> workItemTypeToOSLCTypeBinding = new HashMap<String, List<String>>();
				for (String oslcType : oslcTypes) {
					// The null argument is passed through unchanged to the configuration lookup.
					String[] workItemTypes = getWorkItemCommon().getWorkItemConfiguration().getAllOSLCTypeBinding(getProjectArea(), oslcType, null);
					if (workItemTypes != null && workItemTypes.length > 0) {
						for (String workItemType : workItemTypes) {
							List<String> oslcTypesForWorkItemType = workItemTypeToOSLCTypeBinding.get(workItemType);
							if (oslcTypesForWorkItemType == null) {
								oslcTypesForWorkItemType = new ArrayList<String>();
								workItemTypeToOSLCTypeBinding.put(workItemType, oslcTypesForWorkItemType);
							}
							oslcTypesForWorkItemType.add(oslcType);
						}
					}
				}
				
				// This check always holds here, because the enclosing branch already required a
				// non-empty list.
				if (types != null) {
					ServiceDescriptor defaultFactory = null;
					for (IWorkItemType type : types) {
						URI workItemCreationURI = getWorkItemCreationURI(type);
						ServiceDescriptor creationFactory = createFactoryServiceDescriptor(version, workItemCreationURI, type, workItemTypeToOSLCTypeBinding);

						descriptors.add(creationFactory);
						
						// The first factory is taken as a fallback. Each later factory flagged
						// default then replaces it, so the last factory bound to the default OSLC
						// type wins. Flags set on earlier factories are not cleared, so more than
						// one factory may end up marked default.
						if (defaultFactory == null || creationFactory.isDefault()) {
							defaultFactory = creationFactory;
						}
					}

					// the first factory, or the last one bound to the default OSLC type, becomes the default
					defaultFactory.setDefault(true);
					
					// 2) Create an unattended change request factory
					String title = Messages.getClientString("ChangeRequestServiceDescription.UNATTENDED_CREATE"); //$NON-NLS-1$
					// Each factory built by createFactoryServiceDescriptor gets exactly one shape
					// URI, so index 0 is that factory's shape. The unattended factory posts to the
					// plain collection but advertises the default type's shape.
					URI defaultShapeURI = (URI) defaultFactory.getShapeURIs().get(0);
					// The null usages array means the unattended factory carries no usage. Its
					// resource type is only the generic ChangeRequest.
					ServiceDescriptor unAttendedTypeCreationFactory = createFactoryServiceDescriptor(title, workItemCollectionURI, null, new String[] { CHANGE_REQUEST_TYPE }, false, defaultShapeURI);
						
					descriptors.add(unAttendedTypeCreationFactory);
				}
			}
	
			// 3) create an attended creation factory for drafts
			URI draftCollectionURI = getDraftCollectionURI();
			ServiceDescriptor attendedCreationFactory = new ServiceDescriptor(ServiceDescriptor.Type.FACTORY, Messages.getClientString("ChangeRequestServiceDescription.DRAFTS_FACTORY_TITLE"), draftCollectionURI, new String[] { getOSLCUsageId(DRAFTS_ID, version) }, new String[] { CHANGE_REQUEST_TYPE });
			// The drafts factory is never the default, so it never competes with the work item
			// factories.
			attendedCreationFactory.setDefault(false);
			descriptors.add(attendedCreationFactory);
			
				
			// 4) Simple query defines the query capability for a CALM domain
			// plain work item query - simple query
			ServiceDescriptor simpleQuery = new ServiceDescriptor(ServiceDescriptor.Type.QUERY, Messages.getClientString("ChangeRequestServiceDescription.CQL_QUERIES"), workItemCollectionURI, null, new String[] { CHANGE_REQUEST_TYPE });
			
			// The query capability advertises the shape of the whole work item collection of the
			// project area.
			IResource shapeResource = WorkItemCollectionShapeResource.createResource(getProjectArea());
			simpleQuery.addShapeURI(ResourceUtils.getResourceURI(getRequestRepositoryURL(), shapeResource));
			
			// This is the only query descriptor, so it is marked default.
			simpleQuery.setDefault(true);
			descriptors.add(simpleQuery);
	
			// Creation dialog services - 5)
			/** 
			 * OSLC CR2.0
			 * defect    -> dc:type = Defect
		 	 * requirement & feature -> dc:type = Story
		 	 * task  -> dc:type = Task
			 */
			StringBuilder builder = new StringBuilder();
			// The creation dialog is served as a UI module path. The project id and login-link
			// arguments are appended as a query string.
			builder.append(UIModuleResource.createPath(getProjectArea(), CREATION_DIALOG_MODULE).toString());
			builder.append(PROJECT_QUERY).append('&').append(NO_LOGIN_DIALOG_ARG);
			String creationDialogURL = builder.toString();
	
			// The builder always appends the query part, so this test never fails. The dialog
			// descriptors are always added.
			if (creationDialogURL != null && creationDialogURL.length() > 0) {
				// The relative module path is resolved against the repository URL of the current
				// request. createDialogURI() can then append "&dc%3Atype=..." to an absolute URI.
				URI baseURI = ResourceUtils.getOSLCResourceURI(getRequestRepositoryURL(), createURI(creationDialogURL));
				
				URI defectCreationURI = createDialogURI(baseURI, "defect");
				ServiceDescriptor defectCreationDialog = new ServiceDescriptor(ServiceDescriptor.Type.CREATION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.CREATION_DIALOG"), defectCreationURI, new String[] { getOSLCUsageId("defect", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				// Of the four creation dialogs only the defect one is marked default.
				defectCreationDialog.setDefault(true);
				// Each dialog size is read from the inline editor presentation of the bound work
				// item type. When none is configured, it falls back to the sizes in
				// getDefaultSize().
				defectCreationDialog.setPreferredSize(getPreferredSize("defect"));
				defectCreationDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.DEFECT"));
				
				URI planItemCreationURI = createDialogURI(baseURI, "planItem");
				ServiceDescriptor planItemCreationDialog = new ServiceDescriptor(ServiceDescriptor.Type.CREATION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.CREATION_DIALOG_REQ"), planItemCreationURI, new String[] { getOSLCUsageId("planItem", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				planItemCreationDialog.setDefault(false);
				planItemCreationDialog.setPreferredSize(getPreferredSize("planItem"));
				planItemCreationDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.PLAN_ITEM"));
				
				URI taskCreationURI = createDialogURI(baseURI, "task");
				ServiceDescriptor taskCreationDialog = new ServiceDescriptor(ServiceDescriptor.Type.CREATION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.CREATION_DIALOG_TASK"), taskCreationURI, new String[] { getOSLCUsageId("task", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				taskCreationDialog.setDefault(false);
				taskCreationDialog.setPreferredSize(getPreferredSize("task"));
				taskCreationDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.TASK"));
				
				URI requirementCRCreationURI = createDialogURI(baseURI, "requirementChangeRequest");
				ServiceDescriptor requirementCRCreationDialog = new ServiceDescriptor(ServiceDescriptor.Type.CREATION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.CREATION_DIALOG_REQUIREMENT_CR"), requirementCRCreationURI, new String[] { getOSLCUsageId("requirementChangeRequest", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				requirementCRCreationDialog.setDefault(false);
				requirementCRCreationDialog.setPreferredSize(getPreferredSize("requirementChangeRequest"));
				requirementCRCreationDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.RCR"));
	
				descriptors.add(defectCreationDialog);
				descriptors.add(planItemCreationDialog);
				descriptors.add(taskCreationDialog);
				descriptors.add(requirementCRCreationDialog);
		}
	
			// Selection dialogs - 6)
			String selectionDialogURL = getSelectionDialogURL();
			/** 
			 * OSLC CR2.0
			 * defect    -> dc:type = Defect
		 	 * requirement & feature -> dc:type = Story
		 	 * task  -> dc:type = Task
			 */
			if (selectionDialogURL != null && selectionDialogURL.length() > 0) {
				// All selection dialogs share one fixed 550x460 px size. Unlike the creation
				// dialogs, it is not read from presentations.
				Size selectionDialogSize = new Size(550, 460, Size.SizeUnit.px);
	
				// This URI stays relative, unlike the creation dialog base URI, which is resolved
				// against the repository URL.
				URI workItemSelectionURI = createURI(selectionDialogURL);
				ServiceDescriptor workItemSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.WEB_DIALOG"), workItemSelectionURI, null, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				// The untyped selection dialog is the default. Each typed variant adds a
				// "dc%3Atype" filter to the same picker URI.
				workItemSelectionDialog.setDefault(true);
				workItemSelectionDialog.setPreferredSize(selectionDialogSize);
				workItemSelectionDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.CR"));
				
				URI defectSelectionURI = createDialogURI(workItemSelectionURI, "defect");
				ServiceDescriptor defectSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.WEB_DIALOG_DEFECT"), defectSelectionURI, new String[] { getOSLCUsageId("defect", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				defectSelectionDialog.setDefault(false);
				defectSelectionDialog.setPreferredSize(selectionDialogSize);
				defectSelectionDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.DEFECT"));
	
				URI planItemSelectionURI = createDialogURI(workItemSelectionURI, "planItem");
				ServiceDescriptor planItemSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.WEB_DIALOG_REQ"), planItemSelectionURI, new String[] { getOSLCUsageId("planItem", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				planItemSelectionDialog.setDefault(false);
				planItemSelectionDialog.setPreferredSize(selectionDialogSize);
				planItemSelectionDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.PLAN_ITEM"));
				
				URI taskSelectionURI = createDialogURI(workItemSelectionURI, "task");
				ServiceDescriptor taskSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.WEB_DIALOG_TASK"), taskSelectionURI, new String[] { getOSLCUsageId("task", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				taskSelectionDialog.setDefault(false);
				taskSelectionDialog.setPreferredSize(selectionDialogSize);
				taskSelectionDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.TASK"));
				
	
				URI requirementCRSelectionURI = createDialogURI(workItemSelectionURI, "requirementChangeRequest");
				ServiceDescriptor requirementCRSelectionDialog = new ServiceDescriptor(ServiceDescriptor.Type.SELECTION_DIALOG, Messages.getClientString("ChangeRequestServiceDescription.WEB_DIALOG_REQUIREMENT_CR"), requirementCRSelectionURI, new String[] { getOSLCUsageId("requirementChangeRequest", version) }, new String[] { CHANGE_REQUEST_TYPE }); //$NON-NLS-1$
				requirementCRSelectionDialog.setDefault(false);
				requirementCRSelectionDialog.setPreferredSize(selectionDialogSize);
				requirementCRSelectionDialog.setShortLabel(Messages.getClientString("ChangeRequestServiceDescription.RCR"));
				
				descriptors.add(workItemSelectionDialog);
				descriptors.add(defectSelectionDialog);
				descriptors.add(planItemSelectionDialog);
				descriptors.add(taskSelectionDialog);
				descriptors.add(requirementCRSelectionDialog);
			}

			URI openItemsFilterURI = getCALMFilterURI("openItems");
			ServiceDescriptor openItemsFilter = new ServiceDescriptor(ServiceDescriptor.Type.FILTER, Messages.getClientString("ChangeRequestServiceDescription.OPEN_FILTER_TITLE"), openItemsFilterURI, new String[] { getCALMUsageId("openItems", version) }, new String[] { CHANGE_REQUEST_TYPE });
			
			URI resolvedItemsFilterURI = getCALMFilterURI("resolvedItems");
			// The variable name differs from its content: this descriptor is the "resolvedItems"
			// filter.
			ServiceDescriptor blockedItemsFilter = new ServiceDescriptor(ServiceDescriptor.Type.FILTER, Messages.getClientString("ChangeRequestServiceDescription.RESOLVED_FILTER_TITLE"), resolvedItemsFilterURI, new String[] { getCALMUsageId("resolvedItems", version) }, new String[] { CHANGE_REQUEST_TYPE });

			URI readyForTestingItemsFilterURI = getCALMFilterURI("readyForTesting");
			ServiceDescriptor readyForTestingItemsFilter = new ServiceDescriptor(ServiceDescriptor.Type.FILTER, Messages.getClientString("ChangeRequestServiceDescription.READY_FOR_TESTING_FILTER_TITLE"), readyForTestingItemsFilterURI, new String[] { getCALMUsageId("readyForTesting", version) }, new String[] { CHANGE_REQUEST_TYPE });

			descriptors.add(openItemsFilter);
			descriptors.add(blockedItemsFilter);
			descriptors.add(readyForTestingItemsFilter);
				
			// 9) create an embeddable CM module service descriptor
			URI embeddedCMModuleURI = createURI(getEmbeddedCMModulePath());
			// This usage is "embedded-cm", or the CALM namespace plus "embedded-cm" under OSLC
			// Core 2.0.
			ServiceDescriptor embeddedCMModule = new ServiceDescriptor(ServiceDescriptor.Type.MODULE, Messages.getClientString("ChangeRequestServiceDescription.EMBEDDABLE_CM_MODULE_DESC"), embeddedCMModuleURI, new String[] { getCALMUsageId(EMBEDDED_CM_MODULE_ID, version) }, new String[] { CHANGE_REQUEST_TYPE });
			descriptors.add(embeddedCMModule);
			
			// 10) navigate home
			ServiceDescriptor navigateHome = new ServiceDescriptor(ServiceDescriptor.Type.RPC, Messages.getClientString("ChangeRequestServiceDescription.HOME_TITLE"), createFragment(homeURI.getFragment()), new String[] { getCALMUsageId("home", version) }, new String[] { CHANGE_REQUEST_TYPE } );
			navigateHome.setServiceId(RPC_ACTION_SERVICE_ID);
			// 11) create defect - defaultType defect  
			ServiceDescriptor createDefectRpc = new ServiceDescriptor(ServiceDescriptor.Type.RPC, Messages.getClientString("ChangeRequestServiceDescription.CREATE_DEFECT"), createRpcWorkItemCreationFragment("defect"), new String[] { getOSLCUsageId("defect", version) }, new String[] { CHANGE_REQUEST_TYPE } );
			createDefectRpc.setServiceId(RPC_ACTION_SERVICE_ID);
			// 12) create task - defaultType task
			ServiceDescriptor createTaskRpc = new ServiceDescriptor(ServiceDescriptor.Type.RPC, Messages.getClientString("ChangeRequestServiceDescription.CREATE_TASK"), createRpcWorkItemCreationFragment("task"), new String[] { getOSLCUsageId("task", version) }, new String[] { CHANGE_REQUEST_TYPE } );
			createTaskRpc.setServiceId(RPC_ACTION_SERVICE_ID);
			// 13) queries page
			ServiceDescriptor queryPageRpc = new ServiceDescriptor(ServiceDescriptor.Type.RPC, Messages.getClientString("ChangeRequestServiceDescription.QUERIES_RPC_TITLE"), createFragment(RPC_QUERY_PAGE_FRAGMENT), new String[] { getCALMUsageId("query-page", version) }, new String[] { CHANGE_REQUEST_TYPE } );
			queryPageRpc.setServiceId(RPC_ACTION_SERVICE_ID);
			descriptors.add(navigateHome);
			descriptors.add(createDefectRpc);
			descriptors.add(createTaskRpc);
			descriptors.add(queryPageRpc);
			} catch (BadRequestException e) {
				// Callers see only TeamRepositoryException. The original BadRequestException is
				// kept as the cause.
				throw new TeamRepositoryException(e);
			}
			
			return descriptors;
		}

		private ServiceDescriptor createFactoryServiceDescriptor(Version version, URI workItemCreationURI, IWorkItemType type,
				Map<String, List<String>> workItemTypeToOSLCTypeBinding) throws TeamRepositoryException,
				BadRequestException {
			ServiceDescriptor creationFactory;
			String title;
			URI shapeURI;
			ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
			
			// The per-type resource's URL becomes the second resource type. Clients can then tell
			// the factories apart beyond the generic ChangeRequest type.
			IResource workItemTypeResource = registry.getResource("type", type);
			String workItemTypeUrl = ResourceUtils.getResourceURI(getRequestRepositoryURL(), workItemTypeResource).toString();
			
			String[] resourceTypes = new String[] { CHANGE_REQUEST_TYPE, workItemTypeUrl };
		
			// Keyed by work item type identifier, the same key used when the binding map was
			// built.
			List<String> oslcTypes = workItemTypeToOSLCTypeBinding.get(type.getIdentifier());
			boolean isDefault = false;
			String[] usageIds;
			if (oslcTypes != null && oslcTypes.size() > 0) {
				usageIds = new String[oslcTypes.size()];
				for (int i = 0; i < oslcTypes.size(); i++) {
					String oslcType = oslcTypes.get(i);
					usageIds[i] = getOSLCUsageId(oslcType, version);
					// Once true, the flag stays true. A type bound to several OSLC types is
					// default if any one of them is the default OSLC type.
					if (!isDefault) {
						isDefault = OSLCTypes.getDefaultOSLCType().equals(oslcType);
					}
				}
			} else {
				// A type with no OSLC binding gets a single usage built from its own identifier.
				// Under OSLC Core 2.0 that is the rtc/cm namespace plus the identifier.
				usageIds = new String[] { getOSLCUsageId(type.getIdentifier(), version) };
			}
			title = NLS.bind(Messages.getClientString("ChangeRequestServiceDescription.CREATION_FACTORY_TITLE"), type.getDisplayName());
			// The shape is derived from the same type resource used for the resource type URL, so
			// the factory and its shape refer to the same type.
			IResource shapeResource = registry.getShapeResource("workItem", workItemTypeResource);
			shapeURI = ResourceUtils.getResourceURI(getRequestRepositoryURL(), shapeResource);
			creationFactory = createFactoryServiceDescriptor(title, workItemCreationURI, usageIds, resourceTypes, isDefault, shapeURI);
			
			return creationFactory;
		}

		private ServiceDescriptor createFactoryServiceDescriptor(String title, URI workItemCreationURI, String[] usages,
				String[] resourceTypes, boolean isDefault, URI shapeURI) throws TeamRepositoryException, BadRequestException {
			ServiceDescriptor creationFactory = new ServiceDescriptor(ServiceDescriptor.Type.FACTORY, title, workItemCreationURI, usages, resourceTypes);
			creationFactory.setDefault(isDefault);
			// Exactly one shape URI is added. The getShapeURIs().get(0) call in
			// getServiceDescriptors depends on this.
			creationFactory.addShapeURI(shapeURI);
			return creationFactory;
		}
		
		/**
		 * The preferred size of the inline editor for the specified OSLC type ID.
		 * If unknown, provide default.
		 * @param oslcTypeId Oslc Type Identifier
		 * @return Size of the inline editor. Should not be null.
		 * @throws TeamRepositoryException
		 */
		private Size getPreferredSize(String oslcTypeId) throws TeamRepositoryException {
			String workItemTypeId = getTypeIdentifier(oslcTypeId);
			// The null argument is passed through unchanged to the presentation lookup.
			EditorPresentation editorPresentation = getWorkItemCommon().getEditorPresentation(INLINE_EDITOR_PRESENTATION_ID, getProjectArea(), workItemTypeId, null);
		
			// getPresentationsMap() is dereferenced directly, and its result is looked up by the
			// same id used to request the presentation.
			Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
			List<AbstractPresentationDescriptor> descriptors = presentationsMap.get(INLINE_EDITOR_PRESENTATION_ID);
			
			if (descriptors != null) {
				for (AbstractPresentationDescriptor descriptor : descriptors) {
					if (descriptor instanceof TabDescriptor) {
						TabDescriptor tabDescriptor = (TabDescriptor) descriptor;
						// Only the tab whose element id matches the presentation's own id supplies
						// the initialWidth and initialHeight properties.
						if (tabDescriptor.getElementId().equals(editorPresentation.getPresentationId())) {
							Map<String, String> properties = tabDescriptor.getProperties();
							String initialHeight = properties.get(INITIAL_HEIGHT);
							String initialWidth = properties.get(INITIAL_WIDTH);
							// Both properties must be present. A single one is ignored and the
							// default size is used.
							if (initialHeight != null && initialWidth != null) {
								Size initialSize = Size.parse(initialWidth, initialHeight, null);
								// A null result from Size.parse also falls through to the default
								// size.
								if (initialSize != null) {
									return initialSize;
								}
							}
						}
					}
				}
			}
			
			return getDefaultSize(oslcTypeId);
		}
	
		
		/**
		 * Default Inline editor size to be used in case real preferred size is unavailable.
		 * @param oslcTypeId Oslc Type Identifier
		 * @return Fallback size of the inline editor. Should not be null.
		 */
		private Size getDefaultSize(String oslcTypeId) {
			// planItem gets a taller default (680x545 px) than all other types (680x505 px).
			if ("planItem".equals(oslcTypeId)) {
				return new Size(680, 545, Size.SizeUnit.px);
			}
			return new Size(680, 505, Size.SizeUnit.px);
		}
	
		/**
		 * Returns the CALM usage id. For OSLC Core 2.0 this is of the form "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"; otherwise, this is the pure id.
		 * 
		 * @param id The id.
		 * @param version The OSLC version.
		 * @return The CALM usage id.
		 */
		private String getCALMUsageId(String id, Version version) {
			if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
				return new StringBuilder("http://galbenia.net/xmlns/prod/jazz/calm/1.0/").append(id).toString();
			}
			return id;
		}

		/**
		 * Returns the OSLC usage id. For OSLC Core 2.0 this is of the form "http://open-services.net/ns/cm#X" or "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/X"; otherwise, this
		 * is the pure id.
		 * 
		 * @param id The id.
		 * @param version The OSLC version.
		 * @return The OSLC usage id.
		 */
		private String getOSLCUsageId(String id, Version version) {
			if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
				/**
				 * Special case: defect, task, planItem, requirementChangeRequest are translated to the OSLC CM 2.0 type URIs,
				 * drafts is translated to http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/drafts
				 */
				if ("defect".equals(id)) {
					return DEFECT_V2;
				} else  if ("task".equals(id)) { 
					return TASK_V2;
				} else  if ("planItem".equals(id)) { 
					return PLAN_ITEM_V2;
				} else  if ("requirementChangeRequest".equals(id)) {
					return REQUIREMENT_CR_V2;
				} else if (DRAFTS_ID.equals(id)) { 
					return "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/drafts";
				}
				return new StringBuilder("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/").append(id).toString();
			}
			return id;
		}
		
		/**
		 * Creates an RPC service descriptor fragment for creating the type identified by
		 * <code>oslcTypeId</code>
		 * 
		 * @param oslcTypeId The oslc type to return the work item creation fragment
		 * 
		 * @return The RPC service descriptor fragment for creating the type
		 * 
		 * @throws TeamRepositoryException
		 */
		private URI createRpcWorkItemCreationFragment(String oslcTypeId) throws TeamRepositoryException {
			String typeIdentifier = getTypeIdentifier(oslcTypeId);
			// Example: with "defect" bound to "com.x.defect", the fragment is
			// "action=com.ibm.team.workitem.newWorkItem&type=com.x.defect".
			return createFragment(RPC_CREATE_WI_FRAGMENT + typeIdentifier);
		}
		
		/**
		 * Create a URI fragment from <code>fragment</code>
		 * 
		 * @param fragment The string to add as a fragment to a URI with no host or path
		 * 
		 * @return The URI with the fragment set
		 * 
		 * @throws TeamRepositoryException
		 */
		private URI createFragment(String fragment) throws TeamRepositoryException {
			try {
				// This three-argument constructor yields a relative URI made of only "#" plus the
				// fragment. Characters not legal in a fragment are quoted by java.net.URI.
				return new URI(null, null, fragment);
			} catch (URISyntaxException e) {
				throw new TeamRepositoryException(e);
			}
		}

		/**
		 * Create a URI for the dialog for the work item type specified by oslcTypeId 
		 * @param baseURI the base dialog URI
		 * @param oslcTypeId
		 * @return a URI for the dialog for the work item type specified by oslcTypeId
		 * @throws TeamRepositoryException
		 */
		private URI createDialogURI(URI baseURI, String oslcTypeId) throws TeamRepositoryException {
			String typeIdentifier = getTypeIdentifier(oslcTypeId);
			// The "%%" escape emits a literal '%', so the parameter name is "dc%3Atype", the
			// URL-encoded "dc:type". Example: base "...?a=1" with type "com.x.task" gives
			// "...?a=1&dc%3Atype=com.x.task". The type identifier itself is not encoded, and the
			// base must already carry a query, since '&' is appended.
			String uri = String.format("%s&dc%%3Atype=%s", baseURI.toString(), typeIdentifier);
			return URI.create(uri);
		}
		
		/**
		 * Returns the URI for the OSLC RDF/XML representation for a specific CALM filter.
		 * 
		 * @param filterId The filter id. Should not be null.
		 * @return The CALM filter URI. Not null.
		 * @throws TeamRepositoryException
		 * @throws BadRequestException
		 */
		private URI getCALMFilterURI(String filterId) throws TeamRepositoryException, BadRequestException {
			// One filter collection resource per filter id within the project area.
			IResource resource = CALMFilterCollectionResource.createResource(getProjectArea(), filterId);
			return ResourceUtils.getResourceURI(getRequestRepositoryURL(), resource);
		}

		/**
		 * Returns the URI for the OSLC RDF/XML representation for the work item collection
		 * @return the URI for the work item collection
		 * @throws TeamRepositoryException
		 * @throws BadRequestException
		 */
		private URI getWorkItemCollectionURI() throws TeamRepositoryException, BadRequestException {
			IResource resource = WorkItemCollectionResource.createResource(getProjectArea());
			return ResourceUtils.getResourceURI(getRequestRepositoryURL(), resource);
		}
		

		/**
		 * Returns the URI for the OSLC RDF/XML representation for the work item creation for
		 * <code>workItemType</code>
		 * @param workItemType the work item type to return the creation collection for
		 * 
		 * @return the URI for the creation work item
		 * 
		 * @throws TeamRepositoryException
		 * @throws BadRequestException
		 */
		private URI getWorkItemCreationURI(IWorkItemType workItemType) throws TeamRepositoryException, BadRequestException {
			// Same collection resource as getWorkItemCollectionURI(), narrowed to one work item
			// type. It is used as the POST target of that type's factory.
			IResource resource = WorkItemCollectionResource.createResource(getProjectArea(), workItemType);
			return ResourceUtils.getResourceURI(getRequestRepositoryURL(), resource);
		}
		
		/**
		 * Returns the URI for the OSLC RDF/XML representation for the collection of work item drafts.
		 * 
		 * @return the URI for the creation of a draft work item
		 * 
		 * @throws TeamRepositoryException
		 * @throws BadRequestException
		 */
		private URI getDraftCollectionURI() throws TeamRepositoryException, BadRequestException {
			IResource resource = WorkItemDraftCollectionResource.createResource(getProjectArea());
			return ResourceUtils.getResourceURI(getRequestRepositoryURL(), resource);
		}
		
		/**
		 * Returns the work item type identifier for the OSLC CM type id specified by oslcTypeId 
		 * @param oslcTypeId the oslc type id to retrieve the work item type identifier
		 * @return the work item type identifier for the OSLC CM type id specified by oslcTypeId
		 * @throws TeamRepositoryException
		 */
		private String getTypeIdentifier(String oslcTypeId) throws TeamRepositoryException {
			IWorkItemConfiguration configuration = getWorkItemCommon().getWorkItemConfiguration(); 
			// The null argument is passed through unchanged to the binding lookup.
			String workItemTypeId = configuration.getOSLCTypeBinding(getProjectArea(), oslcTypeId, null);
			
			// Without a binding, "planItem" maps to the pattern "story", "task" to "task", and
			// everything else, including "defect" and "requirementChangeRequest", to "defect".
			if (workItemTypeId == null) {
				// return a reasonable default when no CM type binding is found
				String typePattern = "defect";
				if ("planItem".equals(oslcTypeId)) {
					typePattern = "story";
				} else if ("task".equals(oslcTypeId)) {
					typePattern = "task";
				}
				workItemTypeId = getTypeIdentifierFallback(typePattern);	
			}
			
			return workItemTypeId;
		}
		
		/**
		 * Returns the shortest work item type identifier containing <code>typePattern</code>,
		 * or the first type's identifier if none matches.
		 */
		private String getTypeIdentifierFallback(String typePattern) throws TeamRepositoryException {
			String type = null;
			
			List<IWorkItemType> types = findWorkItemTypes();
			// This fails when the project area has no work item types. It is only reached when an
			// OSLC type has no binding.
			Assert.isTrue(!types.isEmpty());
			
			for (IWorkItemType workItemType : types) {
				// The match is a case-insensitive substring test. Locale.ROOT keeps lowercasing
				// independent of the server locale.
				if (workItemType.getIdentifier().toLowerCase(Locale.ROOT).contains(typePattern)) {
					// Among matches the shortest identifier wins, and on equal length the first
					// seen wins. For example, "com.x.defect" (12 chars) is chosen over
					// "com.x.defectfix" (15 chars).
					if (type == null || workItemType.getIdentifier().length() < type.length()) {
						type = workItemType.getIdentifier();
					}
				}
			}
			// When nothing matches the pattern, the first type in the project's list is used.
			if (type == null) {
				type = types.get(0).getIdentifier();
			}
			
			return type;
		}
		
		/**
		 * Returns a list of work item types that can belong to the project area
		 * @return a list of work item types that can belong to the project area
		 */
		private List<IWorkItemType> findWorkItemTypes() throws TeamRepositoryException {
			// A null result from the library is not cached, so it would be fetched again on the
			// next call.
			if (fTypes == null) {
				fTypes = getWorkItemCommon().findWorkItemTypes(getProjectArea(), null);
			}
			return fTypes;
		}
		
		/**
		 * @return the work item common
		 */
		private WorkItemServer getWorkItemCommon() {
			if (fWorkItemCommon == null) {
				// The library is looked up with the enclosing service instance as its owner and
				// cast to the concrete WorkItemServer, whose getEditorPresentation() is used
				// above.
				fWorkItemCommon = (WorkItemServer) WorkItemServerLibraries.getLibrary(ChangeRequestServiceDescriptionProvider.this, IWorkItemServer.class);
			}
			return fWorkItemCommon;
		}
		
		/**
		 * @return the project area
		 */
		private IProjectArea getProjectArea() {
			return fProjectArea;
		}

		/**
		 * Replace the token "{projectAreaName}" in <code>configurationValue</code> with the URL-encoded name of the project area,
		 * or else the token "{projectAreaId}" with its item id, and strip a leading '/'
		 * @param configurationValue the URI string to use for the dialogs and modules
		 * @return the substituted URI
		 * @throws TeamRepositoryException 
		 */
		private URI createURI(String configurationValue) throws TeamRepositoryException {
			try {
				// At most one token is replaced. "{projectAreaName}" takes precedence, so a value
				// containing both would keep "{projectAreaId}" unreplaced.
				if (configurationValue.contains("{projectAreaName}")) {
					// The project name is URL-encoded because it is placed into a URI path.
					configurationValue = configurationValue.replace("{projectAreaName}" , HttpUtils.urlEncode(getProjectArea().getName()));
				} else if (configurationValue.contains("{projectAreaId}")) {
					configurationValue = configurationValue.replace("{projectAreaId}", getProjectArea().getItemId().getUuidValue()); 
				}
				
				// A leading '/' is dropped so the value stays a relative path and can later be
				// resolved under the repository URL, not against the server root.
				if (configurationValue.charAt(0) == '/') {
					configurationValue = configurationValue.substring(1);
				}
				
				// A syntax error here is rethrown as TeamRepositoryException, the exception the
				// callers declare.
				return new URI(configurationValue);
			} catch (URISyntaxException e) {
				throw new TeamRepositoryException(e);
			}
		}
    }
}
