package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMFilterOperation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.common.linking.FilterDescription;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.query.rest.dto.EditableQueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.QueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.query.util.ExportLocations;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Predefined query that filters work items by a CALM link type and optional limitation flags,
 * optionally scoped to one project area. Instances are shared templates; scopeToProjectArea
 * returns a new scoped copy, but setIsItemLink mutates in place.
 */
public class CALMQuery {

	/**
	 * Shared item ID given to every predefined query descriptor and export handle, so the item ID
	 * alone cannot tell queries apart; the query is identified by the itemId and projectAreaItemId
	 * parameters instead.
	 */
	public static UUID GLOBAL_IDENTIFIER = UUID.valueOf("_tuUNgFU_EeCjQbYWf-8ryQ");  //$NON-NLS-1$

    /**
     * Special parameter name used in query export, navigate and download links to pass in the 
     * Item Id of the current query expression. This should always have a value.
     */
    public static final String ITEM_ID = "itemId";  //$NON-NLS-1$

    /**
     * Special parameter name used in query export, navigate and download links to pass in the 
     * Item Id of the project area. This will have a value only if the query is 
     * Project Area scoped.
     */
    public static final String PROJECT_AREA_ITEM_ID = "projectAreaItemId";  //$NON-NLS-1$

	private static final String EMPTY_GC = ""; //$NON-NLS-1$	
	
    /**
     * Bit flags combined with bitwise OR into the limitations argument; each isLimitTo method
     * tests one bit, e.g. 0x3 limits to both current iteration and open states.
     */
    public static final int LIMIT_TO_CURRENT_ITERATION = 0x00000001;
    public static final int LIMIT_TO_OPEN_STATES = 0x00000002;
    public static final int LIMIT_TO_READY_FOR_TESTING = 0x00000004;
    public static final int LIMIT_TO_NOT_LINKED = 0x00000008;
    
    /**
     * Zero sets no bit, so every isLimitTo method returns false.
     */
    public static final int LIMIT_NONE = 0x00000000;

	private final String fItemId;
	private final String fIdentifier;
	private final IProjectAreaHandle fProjectArea;
	private final String fNameStringId;
	private final String fDescriptionStringId;
	private final String fItemLinkType;
	private boolean fIsItemLink;
	private final String fFilterId;
	private final String fFacadeTypeId;
    private final int fLimitations;

    /**
     * Constructor called for statically the predefined queries.
     * @param itemId the item ID of the query.
     * @param identifier identifier for the query.
     * @param nameStringId the ID of a clientized name for the query.
     * @param descriptionStringId the ID of a clientized description for the query.
     * @param itemLinkType the ID of the link type.
     * @param filterId the id used to identify the filter.
     * @param facadeTypeId the id of the facade type.
     * @param limitations defines the type of limitations on the query.
     */
	public CALMQuery(String itemId, String identifier, String nameStringId, String descriptionStringId, String itemLinkType,
	        String filterId, String facadeTypeId, int limitations) {
	    this(itemId, identifier, nameStringId, descriptionStringId, itemLinkType, filterId, facadeTypeId, limitations, null);
	}
	    
    /**
     * Constructor called for statically the predefined queries.
     * @param itemId the item ID of the query.
     * @param identifier identifier for the query.
     * @param nameStringId the ID of a clientized name for the query.
     * @param descriptionStringId the ID of a clientized description for the query.
     * @param itemLinkType the ID of the link type.
     * @param filterId the id used to identify the filter.
	 * @param facadeTypeId the id of the facade type.
     * @param limitations defines the type of limitations on the query.
     * @param projectArea the project area scope for the query. If null, the query is unscoped.
     */
	private CALMQuery(String itemId, String identifier, String nameStringId, String descriptionStringId, String itemLinkType,
	        String filterId, String facadeTypeId, int limitations, IProjectAreaHandle projectArea) {
		fItemId = itemId;
		fIdentifier = identifier;
		fNameStringId = nameStringId;
		fDescriptionStringId = descriptionStringId;
		fItemLinkType = itemLinkType;
		fFilterId = filterId;
		fFacadeTypeId = facadeTypeId;
		fLimitations = limitations;
		fProjectArea = projectArea;
	}
	
	/**
	 * Return a copy of this query scoped to the provided project area.
	 * @param projectArea the project area to scope to.
	 * @return a copy of this query scoped to the provided project area.
	 */
	public CALMQuery scopeToProjectArea(IProjectAreaHandle projectArea) {
		return new CALMQuery(fItemId, fIdentifier, fNameStringId, fDescriptionStringId, fItemLinkType,
				fFilterId, fFacadeTypeId, fLimitations, projectArea);
	}
	
	/**
	 * Returns the name of this query.
	 * 
	 * @return the name of the query
	 */
	public String getName() {
	    return Messages.getClientString(fNameStringId);
	}
	
	/**
	 * Returns the description for this query.
	 * 
	 * @return the description of this query
	 */
	public String getDescription() {
	    return Messages.getClientString(fDescriptionStringId);
	}
	
	/**
	 * Mutates this instance and returns it for chaining; scoped copies made earlier by
	 * scopeToProjectArea do not inherit the flag, because the copy constructor leaves it false.
	 */
	public CALMQuery setIsItemLink(boolean isItemLink) {
		fIsItemLink = isItemLink;
		return this;
	}
	
	/**
	 * Return the item ID of the query.
	 * @return the item ID of the query.
	 */
	public String getItemId() {
	    return fItemId;
	}
	
	/**
	 * Returns the identifier used to identify this query.
	 * 
	 * @return the identifier used to identify this query
	 */
	public String getIdentifier() {
		return fIdentifier;
	}
	
	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}
	
	/**
	 * Unscoped queries use the plain item ID; scoped ones append the project area UUID directly
	 * with no separator, so the same predefined query gets a distinct ID per project area. A null
	 * item ID becomes the text "null" here.
	 */
	public String getScopedItemId() {
		if (fProjectArea == null)
			return fItemId;
		else {
			return new StringBuilder(String.valueOf(fItemId)).append(fProjectArea.getItemId().getUuidValue()).toString();
		}
	}

	public boolean isItemLink() {
		return fIsItemLink;
	}
	
	/**
	 * Create a QueryDTO object for this query.
	 * 
	 * @param publicRepositoryURL used to calculate the relative URLs.
	 * @return The QueryDTO for this query
	 */	
    public QueryDTO createDTO(String publicRepositoryURL) {
    	QueryDTO queryDTO = RestFactory.eINSTANCE.createQueryDTO();
    	queryDTO.setName(getName());
    	queryDTO.setDescription(getDescription());
    	queryDTO.setItemId(getScopedItemId());
	    queryDTO.setIsEditable(false);
	    
	    // Export links are built only for scoped queries, since the export request must carry the
	    // project area item ID to run the query.
	    if (fProjectArea != null) {
		    queryDTO.setProjectAreaItemId(fProjectArea.getItemId().getUuidValue());
			// The handle uses the shared global ID; the real query is chosen by the itemId
			// parameter, which holds the unscoped item ID, not the scoped one set on the DTO.
			IQueryDescriptorHandle queryHandle = (IQueryDescriptorHandle) IQueryDescriptor.ITEM_TYPE.createItemHandle(GLOBAL_IDENTIFIER, null);
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			params.put(ITEM_ID, Collections.singletonList(fItemId));
			params.put(PROJECT_AREA_ITEM_ID, Collections.singletonList(fProjectArea.getItemId().getUuidValue()));
			Location csvExportLink = ExportLocations.createExportLocation(queryHandle, ExportLocations.ExportType.CSV, params, publicRepositoryURL);
		    queryDTO.setCsvExportLink(RestUtils.createRelativeLocationURL(csvExportLink));
			Location htmlExportLink = ExportLocations.createExportLocation(queryHandle, ExportLocations.ExportType.HTML, params, publicRepositoryURL);
		    queryDTO.setHtmlExportLink(RestUtils.createRelativeLocationURL(htmlExportLink));
	    }
	    
		return queryDTO;
	}
	
	/**
	 * Returns a queryDescriptor representing this query.
	 * 
	 * @return queryDescriptor for this pre-defined query.
	 */
	public IQueryDescriptor createQueryDescriptor() {
		QueryDescriptor query =  (QueryDescriptor) QueryDescriptor.ITEM_TYPE.createItem();
		// Every descriptor shares the global item ID, so the query's own item ID goes into the id
		// field to tell them apart.
		query.setItemId(GLOBAL_IDENTIFIER);
		query.setId(getItemId());

		query.setProjectArea(getProjectArea());
		query.setQueryType("com.ibm.team.workitem.workItemType"); //$NON-NLS-1$
		query.setName(getName());
		query.setExpression(null);
		query.setCreator(null);
		query.setDescription(EMPTY_GC);
		// The modified time is the creation time of this in-memory descriptor, so it changes on
		// every call.
		query.setModified(new Timestamp(System.currentTimeMillis()));
		query.setModifiedBy(null);
		query.setTags(EMPTY_GC);

		return query;
	}
	
	/**
	 * Create an EditableQueryQuery object for this this query.
	 * 
	 * @return EditableQueryQuery for this query
	 */
	public EditableQueryDTO createEditableQueryQuery() {
		EditableQueryDTO dto = RestFactory.eINSTANCE.createEditableQueryDTO();
		dto.setName(getName());
		dto.setDescription(getDescription());
		dto.setItemId(getScopedItemId());
		// Requires a scoped query; an unscoped one has a null project area and fails here with a
		// NullPointerException.
		dto.setProjectAreaItemId(getProjectArea().getItemId().getUuidValue());
		return dto;
	}

	/**
	 * True only when the link type is registered and the context's active project links include a
	 * service provider for it.
	 */
	public boolean applies(IProjectLinkingContext linkingContext) throws TeamRepositoryException {
		CALMLinkTypeInformation linkTypeInfo = CALMLinkTypeInformationRegistry.getLinkTypeInformation(fItemLinkType);
		if (linkTypeInfo != null && linkTypeInfo.hasServiceProviders(linkingContext.getActiveProjectLinks()))
			return true;
		return false;
	}

    /**
	 * Returns the link type this query is defined on.
	 * 
	 * @return String representing the unprefixed link type ID
	 */
	public String getItemLinkType() {
		return fItemLinkType;
	}

    /**
     * Returns true if this query is a Federated query from CALM.
     *  
     * @return true if this query is a Federated query from CALM.
     */
    public boolean isFederatedQuery() {
        // A filter ID marks the query as federated; without it performCalmFilter passes a null
        // filter ID.
        if (fFilterId != null)
        	return true;
        return false;
	}

    /**
     * Return true is it should limit to current iteration.
     * 
     *  @return true is it should limit to current iteration.
     */
    public boolean isLimitToCurrentIteration() {
    	if ((fLimitations & LIMIT_TO_CURRENT_ITERATION) != 0) {
    		return true;
    	}
        return false;
	}
    
    /**
     * Return if it should limit to Open States
     * 
     * @return if it should limit to Open States
     */
    public boolean isLimitToOpenStates() {
    	if ((fLimitations & LIMIT_TO_OPEN_STATES) != 0) {
    		return true;
    	}
        return false;
    }
    
    /**
     * Return if it should limit to Ready-for-Testing State Group  
     */
    public boolean isLimitToReadyForTestingState() {
    	if ((fLimitations & LIMIT_TO_READY_FOR_TESTING) != 0) {
    		return true;
    	}
        return false;
    }

    /**
     * Return if it should only show items that are not linked 
     */
    public boolean isLimitToNotLinked() {
    	if ((fLimitations & LIMIT_TO_NOT_LINKED) != 0) {
    		return true;
    	}
        return false;
    }

    /**
	 * Returns the facade type if there is one or null, if not. 
	 */
	public String getFacadeTypeId() {
		return fFacadeTypeId;
	}
	
	/**
	 * Returns the state group ID of this query or null if does not have a state group. 
	 */
	public String getStateGroupId() {
		// Only the "planItem" and "defect" facade types map to a state group; any other value,
		// including null, gives null.
		String facadeTypeId = fFacadeTypeId;
		if ("planItem".equals(facadeTypeId))
			return "com.ibm.team.rqm.stateGroup.readyForTesting";
		else if ("defect".equals(facadeTypeId))
			return "com.ibm.team.rqm.stateGroup.readyForTesting.defect";
		return null;
	}
	
    /**
     * Performs the CALM filtering on a set of work items or returns all work items if
     * they do not use a CALM filter.
     * 
     * @param itemService
     * @param workItemServer
     * @param httpClient
     * @param projectAreaHandle the project area handle to query.
     * @param input the set of work items on which the filter will be performed.
     * @param status
     * @return the LocalFilterResults map the result set
     * @throws TeamRepositoryException
     */
	public QueryRestServiceFilterResultsMap performCalmFilter(IRepositoryItemService itemService,
			IWorkItemServer workItemServer, IHttpClient httpClient, IProjectAreaHandle projectAreaHandle, Collection<String> input, MultiStatus status)
			throws TeamRepositoryException {
        String linkTypeId = fItemLinkType;
		CALMLinkTypeInformation calmLinkTypeInfo = CALMLinkTypeInformationRegistry.getLinkTypeInformation(linkTypeId);
		
		// Empty input or an unregistered link type yields an empty result with no remote call, and
		// no error is raised for the unknown type.
		if (input.isEmpty() || calmLinkTypeInfo == null) {
			return new QueryRestServiceFilterResultsMap();
		}
		
		try {
			IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectAreaHandle, itemService);
			CALMFilterOperation operation = CALMFilterOperation.create(httpClient, linkingContext);
			if (operation.hasServiceProvider(calmLinkTypeInfo)) {
				QueryRestServiceFilterResultsMap result = new QueryRestServiceFilterResultsMap();
				// The configuration-aware path runs only for PLE link types in a project area with
				// OSLC link type mappings; otherwise one non-configuration-aware filter call
				// covers all input.
				if (WorkItemLinkTypes.ALL_PLE_LINK_TYPES.contains(calmLinkTypeInfo.getItemLinkTypeId()) && 
						workItemServer.getWorkItemConfiguration().hasOSLCLinkTypeMappings(projectAreaHandle)) {
					// Each configuration URI gets its own filter requests, so the number of remote
					// calls is the configuration count times the filter description count.
					Collection<String> possibleGCs = getPossibleGCs(workItemServer, projectAreaHandle);
					List<FilterDescription> filterDescriptions = operation.getFilterDescriptions(calmLinkTypeInfo, fFilterId, input, status);
					for (String gc : possibleGCs) {
						// Filter parameters depend only on the input and configuration, so they
						// are built once per configuration and reused for every filter
						// description.
						StringBuilder filterParams = operation.getFilterParams(input, gc);
						for (FilterDescription filterDescription : filterDescriptions) {
							Collection<String> filteredLinks = operation.performCalmFilter2(gc, filterParams, filterDescription, status);
							if (filterDescription.isGcAware()) {
								result.addFilterResults(gc, filteredLinks);
							} else {
								result.addNonGcAwareFilterResults(filteredLinks);
							}
						}
					}
					return result;
				} else {
					result.addNonGcAwareFilterResults(operation.performCalmFilter(calmLinkTypeInfo, fFilterId, input, status));
					return result;
				}
			} else {
				// Only the name property is fetched, which is enough for the error message.
				IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle,
						new String[] {ProcessCommon.getPropertyName(IProjectArea.class, "name")});
				throw new TeamRepositoryException(
						MessageFormat.format(Messages.getClientString("CALMQuery.error.no_project_link"), 
								calmLinkTypeInfo.getProjectLinkType(), projectArea.getName()));
			}
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR,
					"com.ibm.team.workitem.service", e.getMessage(), e));		
			throw e;
		}
		
	}
	
	private Collection<String> getPossibleGCs(IWorkItemServer workItemServer, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		// Returns the set unchanged when it holds zero or one URI; only larger sets are
		// URI-encoded into a new set.
		Set<String> configruations = workItemServer.getConfigurationMangementUris(projectAreaHandle.getItemId().getUuidValue());
		if (configruations.size() > 1) {
			// Make sure  this are encoded in the way the GC does it, so that we can directly compare the results
			Collection<String> encodedResults = new HashSet<String>();
			for (String configuration : configruations) {
				encodedResults.add(UriUtil.encode(configuration));
			}
			return encodedResults;
		}
		return configruations;
	}
    
}
