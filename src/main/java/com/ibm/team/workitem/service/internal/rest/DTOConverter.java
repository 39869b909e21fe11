/*
 * Converts repository work item data into REST transfer objects (DTOs) for work items,
 * contributors, categories, iterations, process areas, releases, attachments, time sheet entries,
 * queries, link types, links, approvals and inline text links. Most conversions first build a key
 * with createKey and look it up in the inherited cache (getFromCache and addToCache). On a miss
 * they build a fresh DTO, fill it from items resolved through fResolver or the repository item
 * service, and store it, so later requests reuse the same instance. Conversions nest: a work item
 * pulls in attribute values, link types, approvals and history, and those in turn call the
 * contributor, link, attachment and content converters. Relative or absolute URLs are built
 * against getRequestRepositoryURL, and the fAbsoluteURIs flag chooses between them in places.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.calm.foundation.common.ServiceProvider;
import com.ibm.team.calm.foundation.common.internal.rest.dto.ServiceProviderDTO;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.URILinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.rtc.common.service.IMemberPhotoService;
import com.ibm.team.rtc.common.service.projectarea.IProjectConfigurationETagService;
import com.ibm.team.rtc.common.service.util.RepositoryItemUtil;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ILinkConfigurationContext;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.ProcessConfigurationManager;
import com.ibm.team.workitem.common.internal.ReferenceComparator;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.linkdetection.SimpleWorkItemLinkDetectorContextProvider;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.ConfigurationItem;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.EditableQueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperatorDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ProjectAreaDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.SortOrderDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.TermDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ValueProviderDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.VariableDTO;
import com.ibm.team.workitem.common.internal.query.util.ExportLocations;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.PublicAttributeHelper;
import com.ibm.team.workitem.common.internal.util.QueryableAttributePath;
import com.ibm.team.workitem.common.internal.web.rest.dto.AccessContextDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ApprovalDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ApprovalDescriptorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.AttachmentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ChangeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CommentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.InlineLinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.IterationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ListDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimeSheetEntryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.ITimeSheetEntryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IAssociations;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryType;
import com.ibm.team.workitem.common.query.QueryTypeRegistry;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.IWorkItemWebUIRedirector;
import com.ibm.team.workitem.service.internal.WebUriConverter;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.labelproviders.DateLabelProvider;
import com.ibm.team.workitem.service.internal.labelproviders.LabelProviderUtils;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.query.ServerEvaluationContext;
import com.ibm.team.workitem.service.internal.rest.query.DTOExpression;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;

/**
 * Server-side converter that adds caching, link handling and access-context support to the
 * attribute value conversion inherited from AbstractDTOConverter; one instance is bound to one
 * output locale and one URI mode for its lifetime.
 */
public class DTOConverter extends AbstractDTOConverter {

	/**
	 * Label provider context that convertQuery passes to convertGeneric for the query creator and
	 * for team area and user associations.
	 */
	public static final ServerLabelProviderContext DEFAULT_CONTEXT =  new ServerLabelProviderContext(1);

	
	/**
	 * Property profile for nested work items, such as work item attribute values and link targets;
	 * these are always converted with include flag 2 only, so they carry attributes but no links,
	 * approvals or history.
	 */
	private static final String[] SMALL_PROFILE= 
		new String[] {IWorkItem.TYPE_PROPERTY, IWorkItem.ID_PROPERTY, IWorkItem.SUMMARY_PROPERTY, "stateGroup"};
	/**
	 * Attributes that are never emitted as ordinary attribute values; approval data is exported
	 * only through the approvals section, which include flag 8 controls.
	 */
	private static final List<String> EXCLUDED_PROFILE = Arrays.asList(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY, IWorkItem.APPROVALS_PROPERTY);

	/**
	 * Each prefix is the first segment of a cache key, so DTOs of different kinds built for the
	 * same item UUID get different keys and never overwrite each other.
	 */
	private static final String KEY_PREFIX_ACCESS_CONTEXT="AccessContextDTO";
	private static final String KEY_PREFIX_ATTACHEMENT="AttachementDTO";
	private static final String KEY_PREFIX_ATTRIBUTE="AttributeDTO";
	private static final String KEY_PREFIX_CATEGORY="CategoryDTO";
	private static final String KEY_PREFIX_CONTRIBUTOR="ContributorDTO";
	private static final String KEY_PREFIX_EDITABLE_QUERY="EditableQueryDTO";
	private static final String KEY_PREFIX_LABEL = "label";
	private static final String KEY_PREFIX_LINK_TYPE = "LinkTypeDTO";
	private static final String KEY_PREFIX_PROCESS_AREA = "ProcessAreaDTO";
	private static final String KEY_PREFIX_TIMESHEET_ENTRY = "TimeSheetEntryDTO";
	private static final String KEY_PREFIX_WORKITEM = "WorkItemDTO";

	
	/**
	 * Property names in the JSON built by convertValueProviderConfiguration: PARAM_CONFIGURATION
	 * holds the serialized tree, while PARAM_NAME and PARAM_CHILDREN are reserved keys inside each
	 * node.
	 */
	private static final String PARAM_CONFIGURATION = "configuration";
	private static final String PARAM_NAME = "_name";
	private static final String PARAM_CHILDREN = "_children";
	

	/**
	 * When true, icon URLs are emitted as full URLs rebased onto the request URL; when false, only
	 * the path part of the URL is emitted.
	 */
	private final boolean fAbsoluteURIs;
	private final Locale fOutputLocale;
	private final IContributorService fContributorService;
	private final IRepositoryItemService fRepoItemService;
	private final IWorkItemCommon fWorkItemCommon;
	private final IWorkItemServer fWorkItemServer;
	private final IWorkItemHistoryService fWorkItemHistoryService;
	private final IWorkItemWebUIRedirector fRedirectService;
	private final IFoundationServerService fServerService;
	private final IProjectConfigurationETagService fProjectConfigurationService;
	/**
	 * Produces the label of a URI (non-item) link reference in convertLink.
	 */
	private final URIReferenceLabelExtractor fURIReferenceLabelExtractor;

	/**
	 * The work item server is passed to the superclass and also stored twice, as the common
	 * interface and as the server interface, because some calls below need server-only methods.
	 */
	public DTOConverter(IWorkItemServer workItemServer,
						IAuditableCommon auditableCommon,
						IRepositoryItemService repoItemService,
						IContributorService contributorService,
						IWorkItemWebUIRedirector uiRedirector,
						IFoundationServerService serverService, 
						IWorkItemHistoryService workItemHistoryService,
						IProjectConfigurationETagService projectConfigurationService,
						boolean absoluteURIs,
						Locale outputLocale, 
						URIReferenceLabelExtractor uriReferenceLabelExtractor) {
		super(workItemServer, auditableCommon);
		fWorkItemCommon = workItemServer;
		fWorkItemServer = workItemServer;
		fRepoItemService = repoItemService;
		fContributorService = contributorService;
		fRedirectService = uiRedirector;
		fServerService = serverService;
		fWorkItemHistoryService = workItemHistoryService;
		fProjectConfigurationService = projectConfigurationService;
		fAbsoluteURIs = absoluteURIs;
		fOutputLocale = outputLocale;
		// A null extractor falls back to the shared instance, so fURIReferenceLabelExtractor is
		// never null afterwards.
		fURIReferenceLabelExtractor = uriReferenceLabelExtractor == null ? URIReferenceLabelExtractor.getInstance() : uriReferenceLabelExtractor;
	}
	
	/**
	 * Handles two attribute kinds that need the whole work item before falling back to the
	 * superclass: link attributes, which become a LinkTypeDTO with its links, and approvals-typed
	 * attributes, which become a ListDTO of summary items.
	 */
	@Override
	public Object convertAttributeValue(String attributeIdentifier, IWorkItem itemContext, boolean qualifyValues) throws TeamRepositoryException {
		
		// The attribute is looked up in the map for the item's own project area, so an identifier
		// unknown to that area gives null, and null fails both checks below and goes to the
		// superclass.
		IQueryableAttribute attribute = getAttributeMap(itemContext.getProjectArea()).get(attributeIdentifier);
		
		// Link attributes are converted through the same cached link-type path as the links
		// section of a work item, using a linking context built for the item's project area.
		if (attribute instanceof QueryableLinkAttribute) {
			IWorkItemReferences references = fResolver.resolveReferences(itemContext);
			IProjectLinkingContext linkingContext = new ProjectLinkingContext(itemContext.getProjectArea(), fRepoItemService);
			IEndPointDescriptor endPoint = ((QueryableLinkAttribute)attribute).getEndPointDescriptor();
			return convertLinkTypeWithLinks(endPoint, references, linkingContext, itemContext);
		}
		// The approvals check compares the attribute type string, so any attribute whose type is
		// "approvals" gets the summary list and not the raw value.
		if(attribute!=null && "approvals".equals(attribute.getAttributeType())){
			ListDTO dto = RestFactory.eINSTANCE.createListDTO();
			fillApprovalsListDTO(dto, itemContext.getApprovals());
			return dto;
		}
		// Every other attribute goes to the superclass, which may in turn call the protected
		// overload below for each resolved value.
		return super.convertAttributeValue(attributeIdentifier, itemContext, qualifyValues);
	}
	
	

	/**
	 * Dispatches on the runtime type of an already resolved value. Branch order matters: lists
	 * recurse first, then item handle kinds, then text, durations and iterations, and anything
	 * left falls into convertGeneric.
	 */
	@Override
	protected Object convertAttributeValue(String attributeIdentifier, Object resolved, IItemHandle itemContext, IProjectAreaHandle projectArea, boolean qualifyValues, boolean isHTML) throws TeamRepositoryException {
		// Each list element is converted with the same arguments, and null results are dropped, so
		// the ListDTO can hold fewer items than the source list; an empty list gives an empty
		// ListDTO.
		if (resolved instanceof List<?>) {
			List<?> values = (List<?>)resolved;
			ArrayList convertedList = new ArrayList(values.size());
			for(Object value: values) {
				Object converted = convertAttributeValue(attributeIdentifier, value, itemContext, projectArea, qualifyValues, isHTML);
				// A referenced work item that is missing or not readable converts to null, so this
				// check removes such entries from multi-valued attributes.
				if(converted!=null){
					convertedList.add(converted);
				}
			}
			ListDTO dto = RestFactory.eINSTANCE.createListDTO();
			dto.getItems().addAll(convertedList);
			return dto;
		} else if (resolved instanceof IContributorHandle) {
			// convert contributor handles to DTOs
			IContributorHandle contributorHandle = (IContributorHandle)resolved;
			// Contributor DTOs are cached per contributor UUID, so a contributor that appears in
			// many attributes is resolved only once per cache.
			return convertContributor(contributorHandle);
		} else if (resolved instanceof ICategoryHandle) {
			// convert category handles to DTOs
			ICategoryHandle categoryHandle = (ICategoryHandle)resolved;
			return convertCategory(categoryHandle);
		} else if (resolved instanceof IProcessAreaHandle) {
			// convert process area handles to DTOs
			IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)resolved;
			// Project and team area handles both land here, and convertProcessArea chooses the DTO
			// subtype for them.
			return convertProcessArea(processAreaHandle);
		} else if (resolved instanceof IWorkItemHandle) {
			// Referenced work items are converted with the small profile and attributes only,
			// which keeps nested conversion shallow.
			IWorkItemHandle workItemHandle = (IWorkItemHandle)resolved;
			try {
				// A deleted or unreadable target gives null here instead of an error, so one bad
				// reference does not fail the whole work item.
				return doConvertWorkItem(workItemHandle, SMALL_PROFILE, 2);
			} catch (ItemNotFoundException e) {
				return null;
			} catch (PermissionDeniedException e) {
				return null;
			}
		} else if (resolved instanceof IComment) {
			// Comments keep the item and project area context so that links found in their HTML
			// body resolve relative to the owning work item.
			return convertComment((IComment) resolved, itemContext, projectArea);
		} else if (resolved instanceof String) {
			// Plain strings become ContentDTOs with inline link detection; isHTML decides whether
			// the text is parsed as XML markup or as plain text.
			return convertContent(itemContext, projectArea, (String)resolved, isHTML);
		} else if (resolved instanceof Duration) {
			return convertDuration((Duration) resolved, projectArea);
		} else if (!RestUtils.isVSClient() &&
				(resolved instanceof IIterationHandle || ((resolved == null) && IWorkItem.TARGET_PROPERTY.equals(attributeIdentifier)))) {
			// The target attribute is routed here even when its value is null, so an unset
			// planned-for value still yields an IterationDTO carrying the unassigned label;
			// clients flagged by RestUtils.isVSClient skip this branch and get the generic form.
			return convertIteration((IIterationHandle)resolved, qualifyValues);
		} else {
			// Literals, identifiers, dates, UUIDs, access groups and other handles all become a
			// UIItemDTO with an id, a label and possibly an icon; this can be null if label lookup
			// throws.
			return convertGeneric(resolved, IDTOConversionService.NORMAL_LABELS, qualifyValues);
		}
	}

	/**
	 * The result array is always as long as the handle array and index-aligned with it; entries
	 * that resolve to null become id-only DTOs instead of being skipped.
	 */
	public WorkItemDTO[] convertWorkItems(IWorkItemHandle[] handles, String[] profile, int includeFlags) throws TeamRepositoryException {
		WorkItemDTO[] result = new WorkItemDTO[handles.length];
		// The batch resolve keeps the input order, and this loop depends on that to pair
		// workItems.get(i) with handles[i].
		List<IWorkItem> workItems = resolve(handles);
		for (int i = 0; i < workItems.size(); i++) {
			IWorkItem workItem = workItems.get(i);
			result[i] = workItem != null ? convertWorkItemWithReferences(workItem, profile, includeFlags, null) : createNoPermissionDTO(handles[i]);
		}
		return result;
	}

	/**
	 * Only PermissionDeniedException is turned into an id-only DTO here; ItemNotFoundException and
	 * other repository errors reach the caller.
	 */
	public WorkItemDTO convertWorkItem(IWorkItemHandle handle, String[] properties, int includeFlags) throws TeamRepositoryException {
		try {
			return doConvertWorkItem(handle, properties, includeFlags);
		}
		catch (PermissionDeniedException e) {
			return createNoPermissionDTO(handle);
		}
	}

	/**
	 * Resolves the complete item and converts it without precomputed references, so the links
	 * section (if requested) resolves them again.
	 */
	private WorkItemDTO doConvertWorkItem(IWorkItemHandle handle, String[] properties, int includeFlags) throws TeamRepositoryException {
		IWorkItem workItem = resolve(handle);
		return convertWorkItemWithReferences(workItem, properties, includeFlags, null);
	}
	
	/**
	 * A handle that carries a state id is fetched at that exact state, which can be a historical
	 * one; a handle without a state id fetches the current state.
	 */
	protected IWorkItem resolve(IWorkItemHandle handle) throws TeamRepositoryException {
		if (handle.hasStateId()) {
			return (IWorkItem)fRepoItemService.fetchState(handle, IRepositoryItemService.COMPLETE);
		}
		return (IWorkItem)fRepoItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * Splits the handles into state-bound and current-state groups, fetches each group in one
	 * batch call, then merges the results back into input order. For example, handles A (state), B
	 * (no state), C (state) give hasState [true, false, true]; states [A, C] and handles [B] are
	 * fetched separately; the merge loop takes resolvedStates[0], resolvedHandles[0],
	 * resolvedStates[1], giving A, B, C.
	 */
	protected List<IWorkItem> resolve(IWorkItemHandle[] allHandles) throws TeamRepositoryException {
		List<IWorkItemHandle> states = new ArrayList<IWorkItemHandle>();
		List<IWorkItemHandle> handles = new ArrayList<IWorkItemHandle>();
		
		boolean[] hasState = new boolean[allHandles.length];
		for (int i = 0; i < allHandles.length; i++) {
			IWorkItemHandle handle = allHandles[i];
			hasState[i] = handle.hasStateId();
			if (hasState[i]) {
				states.add(handle);
			} else {
				handles.add(handle);
			}
		}
		
		// Each result array starts empty so that no fetch call is made for a group that has no
		// handles.
		IItem[] resolvedStates = new IItem[0];
		if (!states.isEmpty()) {
			resolvedStates = RepositoryItemUtil.fetchStates(states.toArray(new IWorkItemHandle[states.size()]), 
					IRepositoryItemService.COMPLETE, fRepoItemService);
		}
		
		IItem[] resolvedHandles = new IItem[0];
		if (!handles.isEmpty()) {
			resolvedHandles = RepositoryItemUtil.fetchItems(handles.toArray(new IWorkItemHandle[handles.size()]), 
					IRepositoryItemService.COMPLETE, fRepoItemService);
		}
		
		// The merge uses one cursor per group and advances only the cursor of the group the
		// current position belongs to; this assumes each batch fetch returns one entry per
		// requested handle, in request order.
		List<IWorkItem> result = new ArrayList<IWorkItem>(allHandles.length);
		int stateIndex = 0;
		int handleIndex = 0;
		for (int i = 0; i < hasState.length; i++) {
			if (hasState[i]) {
				result.add((IWorkItem) resolvedStates[stateIndex++]);
			} else {
				result.add((IWorkItem) resolvedHandles[handleIndex++]);
			}
		}
		
		return result;
	}

	/**
	 * The cache key joins the item UUID, the profile text (the full work item profile when
	 * properties is null) and the on/off state of flags 4, 8, 16 and 32. For example, with
	 * properties null and only flag 4 set, the key ends in the full profile text followed by
	 * "/true/false/false/false". Passing references avoids resolving them again when the caller
	 * already holds them.
	 */
	public WorkItemDTO convertWorkItemWithReferences(IWorkItem workItem, String[] properties, int includeFlags, IWorkItemReferences references) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_WORKITEM,
				workItem.getItemId().getUuidValue(),
				(properties == null ? ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE) : ItemProfile.createProfile(IWorkItem.ITEM_TYPE, properties)).toString(),
				Boolean.toString(RestUtils.isSet(includeFlags, 4)),
				Boolean.toString(RestUtils.isSet(includeFlags, 8)),
				Boolean.toString(RestUtils.isSet(includeFlags, 16)),
				Boolean.toString(RestUtils.isSet(includeFlags, 32)));
		// A hit returns the earlier DTO instance itself, so callers must not change a returned DTO
		// if they expect others to see the original.
		Object cached = getFromCache(key);
		if (cached != null) return (WorkItemDTO)cached;

		WorkItemDTO converted = RestFactory.eINSTANCE.createWorkItemDTO();
		converted.setItemId(workItem.getItemId().getUuidValue());
		converted.setStateId(workItem.getStateId() != null ? workItem.getStateId().getUuidValue() : null);
		// The location URI is a named location built against the request repository URL, not the
		// public one.
		converted.setLocationUri(Location.namedLocation(workItem, getRequestRepositoryURL()).toString());
		
		// attributes
		if (RestUtils.isSet(includeFlags, 2)) {
			List<IAttribute> attributes = fResolver.resolveAttributes(workItem);
			// A null properties array gives an empty filter, and an empty filter means every
			// public, non-excluded attribute is included.
			Set<String> attributeFilter = properties == null ? Collections.<String>emptySet() : new HashSet<String>(Arrays.asList(properties)); 
			for (IAttribute attribute: attributes) {
				if (PublicAttributeHelper.isPublic(attribute) && !EXCLUDED_PROFILE.contains(attribute.getIdentifier()) &&
						(attributeFilter.isEmpty() || attributeFilter.contains(attribute.getIdentifier()))) {
					Object convertedValue = convertAttributeValue(attribute.getIdentifier(), workItem);
					if(convertedValue!=null){
						converted.getAttributes().put(attribute.getIdentifier(), convertedValue);
					}
				}
				else if ("internalSequenceValue".equals(attribute.getIdentifier())) {
					Object value = workItem.getValue(attribute);
					if (value != null) {
						ContentDTO dto = RestFactory.eINSTANCE.createContentDTO();
						// The value is cast straight to String, so this attribute is expected to
						// hold a string.
						dto.setContent((String) value);
						dto.setIsHTML(false);
						converted.getAttributes().put(attribute.getIdentifier(), dto);
					}
				}
			}
			// Team area and state group are not in the resolved attribute list, so they are added
			// by identifier, subject to the same property filter.
			if (attributeFilter.isEmpty() || attributeFilter.contains("teamArea")) {
				Object convertedValue = convertAttributeValue("teamArea", workItem);
				if (convertedValue != null) {
					converted.getAttributes().put("teamArea", convertedValue);
				}
			}
			if (attributeFilter.isEmpty() || attributeFilter.contains("stateGroup")) {
				Object convertedValue = convertAttributeValue("stateGroup", workItem);
				if (convertedValue != null) {
					converted.getAttributes().put("stateGroup", convertedValue);
				}
			}
		}
		
		// links
		if (RestUtils.isSet(includeFlags, 4)) {
			// Caller-supplied references are reused; otherwise they are resolved here, once, for
			// all link types of the item.
			if(references==null) {
				references = fResolver.resolveReferences(workItem);
			}
			IProjectAreaHandle projectAreaHandle = workItem.getProjectArea();
			IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectAreaHandle, fRepoItemService);
			// One LinkTypeDTO per endpoint type that has references; each goes through the
			// per-item cache in convertLinkTypeWithLinks.
			for (IEndPointDescriptor type: references.getTypes()) {
				LinkTypeDTO dto = convertLinkTypeWithLinks(type, references, linkingContext, workItem);
				converted.getLinkTypes().add(dto);
			}
		}
	
		// approvals
		if (RestUtils.isSet(includeFlags, 8)) {
			IApprovals approvals = workItem.getApprovals();
			// One ApprovalDescriptorDTO per descriptor, each listing the approvals that belong to
			// it.
			for (IApprovalDescriptor approvalDescriptor : approvals.getDescriptors()) {
				List<IApproval> approvalList = approvals.getContents(approvalDescriptor);
				ApprovalDescriptorDTO dto = convertApprovals(approvalDescriptor, approvalList);
				converted.getApprovals().add(dto);
			}
		}
		
		// history, optionally including link history
		if (RestUtils.isSet(includeFlags, 16) && workItem.getStateId() != null) {
			boolean includeLinkHistory = RestUtils.isSet(includeFlags, 32);
			ChangeLogDTO[] changes = fWorkItemHistoryService.computeHistory(workItem, includeLinkHistory);
			for (ChangeLogDTO change: changes) {
				ChangeDTO dto = convertChangeLogEntry(change, workItem.getItemHandle(), workItem.getProjectArea());
				converted.getChanges().add(dto);
			}
		}

		// The DTO is cached only after every requested section is filled, so a failure partway
		// through leaves nothing in the cache under this key.
		addToCache(key, converted);
		return converted;
	}
	
	/**
	 * Returns null instead of throwing when filling fails with a TeamRepositoryException, so
	 * callers must be ready for a null DTO; a null textHint fails the assertion at once.
	 */
	public UIItemDTO convertGeneric(Object resolved, ServerLabelProviderContext textHint, boolean qualifyValues) {
		Assert.isNotNull(textHint);
		UIItemDTO converted = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		try {
			fillGenericDTO(converted, resolved, textHint, qualifyValues);
		} catch (TeamRepositoryException e) {
			return null;
		}
		return converted;
	}
	
	/**
	 * Builds a one-line summary for one approval descriptor: the count of approvals whose state
	 * equals the descriptor's cumulative state, out of all its approvals. For example, three
	 * approvals of which two match give numApprovals 2 and totalApprovals 3, which are bound into
	 * the localized format with the descriptor name and the state display name.
	 */
	public UIItemDTO convertApprovalsToItemDTO(IApprovalDescriptor descriptor, Collection<IApproval> approvals){
		UIItemDTO converted = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		IApprovalState state = WorkItemApprovals.getState(descriptor.getCumulativeStateIdentifier());
		IApprovalType type = WorkItemApprovals.getType(descriptor.getTypeIdentifier());
		int totalApprovals = approvals.size();
		int numApprovals = 0;
		for(IApproval approval : approvals){
			if(state.getIdentifier().equals(approval.getStateIdentifier())){
				numApprovals++;
			}
		}
		try {
			// A bad icon URL is logged and leaves the icon unset; the label and id are still
			// filled.
			URL imagePath = ResourceLocation.getRemoteResourceURL(type.getIconURL().toURI(), getRequestRepositoryURL());
			converted.setIconUrl(imagePath.getFile());
		} catch (MalformedURLException e) {
			WorkItemServicePlugin.getDefault().log("Exception caught while resolving approval type image", e);
		} catch (URISyntaxException e) {
			WorkItemServicePlugin.getDefault().log("Exception caught while resolving approval type image", e);
		}
		converted.setLabel(NLS.bind(Messages.getString("DTOConverter.APPROVALS_ITEM_DTO_FORMAT"), 
				descriptor.getName(), new Object[] {state.getDisplayName(), Integer.valueOf(numApprovals), Integer.valueOf(totalApprovals)}));
		// The id comes from the concrete ApprovalDescriptor, so this method expects that
		// implementation type for every descriptor.
		converted.setId(String.valueOf(((ApprovalDescriptor)descriptor).getId()));
		
		return converted;
	}
	
	/**
	 * Builds a one-line comment summary from the creator's name, the creation date and the comment
	 * text reduced to plain text.
	 */
	public UIItemDTO convertCommentToItemDTO(IComment comment){
			UIItemDTO converted = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		
			String contribName;
			try {
				// If the creator cannot be resolved, the error is logged and a localized
				// placeholder name is used, so the summary is still produced.
				IContributor contrib = (IContributor) fAuditableCommon.resolveAuditable(comment.getCreator(), ItemProfile.CONTRIBUTOR_DEFAULT, null);
				contribName = contrib.getName();
			} catch (TeamRepositoryException e) {
				WorkItemServicePlugin.getDefault().log("Exception caught while resolving comments contributor", e);
				contribName = Messages.getClientString("DTOConverter.COMMENTS_NO_CONTRIBUTOR");
			}
			
			// The ICU date-time instance takes medium date and short time styles with no locale
			// argument, so the default locale applies, not fOutputLocale.
			String datestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(comment.getCreationDate());
			String safeText = convertLineBreaksToWhitespace(comment.getHTMLContent());

			converted.setLabel(NLS.bind(Messages.getClientString("DTOConverter.COMMENTS_ITEM_DTO_FORMAT"), contribName, new Object[] {datestamp, safeText}));
			
			return converted;
	}
	
	/**
	 * Replaces each "<br/>" with a space before stripping markup, so that for example "a<br/>b"
	 * becomes "a b" instead of "ab"; other markup is removed by getPlainText.
	 */
	private String convertLineBreaksToWhitespace(XMLString content) {
		String converted = content.getXMLText().replace("<br/>", " ");
		return XMLString.createFromXMLText(converted).getPlainText();
	}
	
	/**
	 * Groups approvals by descriptor and appends one summary item per group to the given list, in
	 * the iteration order of the returned map.
	 */
	public void fillApprovalsListDTO(ListDTO dto, IApprovals approvalsObj){
		Map<IApprovalDescriptor, Collection<IApproval>> approvalHierarchy = WorkItemApprovals.groupByApprovalDescriptors(approvalsObj);
		
		for(Map.Entry<IApprovalDescriptor, Collection<IApproval>> entry : approvalHierarchy.entrySet()){
			dto.getItems().add(convertApprovalsToItemDTO(entry.getKey(), entry.getValue()));
		}
	}
	
	/**
	 * Fills the id, label, archived flag, state id and icon of a generic item DTO according to the
	 * value's type. Null gives only the unassigned label; strings, booleans and numbers use their
	 * text for both id and label; dates, UUIDs and access groups have their own rules; everything
	 * else goes through the server label provider.
	 */
	public void fillGenericDTO(UIItemDTO dto, Object resolved, ServerLabelProviderContext textHint, boolean qualifyValues) throws TeamRepositoryException {
		// A null value gets the unassigned literal as its label and no id.
		if (resolved == null) {
			dto.setLabel(Literals.getUnassignedLiteral(null));
			return;
		}

		if (resolved instanceof String || resolved instanceof Boolean || resolved instanceof Number) {
			dto.setLabel(resolved.toString());
			dto.setId(resolved.toString());
		}
		else if (resolved instanceof Date) {
			DateLabelProvider labelProvider = new DateLabelProvider();
			dto.setLabel(labelProvider.getText(textHint, resolved, fOutputLocale));
			dto.setId(getIdentifier(resolved));
		}
		else if (resolved instanceof UUID) {
			UUID uuid = (UUID)resolved;
			dto.setId(uuid.getUuidValue());
			if (IContext.PUBLIC.equals(resolved)) {
				dto.setLabel(Literals.getPublicContextLiteral(null));
			}
			else {
				dto.setLabel(Literals.getUnknownLiteral(null, uuid.getUuidValue()));
			}
		}
		else if (resolved instanceof IAccessGroup) {
			IAccessGroup accessGroup = (IAccessGroup)resolved;
			dto.setId(accessGroup.getContextId().getUuidValue());
			dto.setLabel(accessGroup.getName());
			dto.setIsArchived(accessGroup.isArchived());
		}
		else {
			// The id is set before label lookup, so it survives even if the label provider reports
			// a permission problem.
			String identifier = getIdentifier(resolved);
			dto.setId(identifier);

			if (resolved instanceof ConfigurationItem && ((ConfigurationItem)resolved).isArchived()) {
				dto.setIsArchived(true);
			}
			
			try {
				IServerLabelProvider labelProvider = fServerService.getServerLabelProvider();
				String label = null;
				
				// Item handle labels are cached under "label/<uuid>", so repeated references to
				// one item call the label provider only once.
				if (resolved instanceof IItemHandle) {
					String key = createKey(KEY_PREFIX_LABEL, ((IItemHandle) resolved).getItemId().getUuidValue());
					Object cached = getFromCache(key);
					
					if (cached != null) {
						label = (String)cached;
					}
					else {
						label = labelProvider.getText(textHint, resolved);
						addToCache(key, label);
					}
					
					// The state id is copied only when the handle carries one, which tells clients
					// which state the label describes.
					if (((IItemHandle)resolved).getStateId() != null) {
						String stateId = ((IItemHandle) resolved).getStateId().getUuidValue();
						dto.setStateId(stateId);
					}
				}
				
				// Non-handle values and handles whose label was cached as null are resolved
				// directly, without caching.
				if (label == null) {
					label = labelProvider.getText(textHint, resolved);
				}				
				
				dto.setLabel(label);
				// With qualifyValues set, an iteration's id is replaced by its resolved name, so
				// clients see a qualified name instead of the UUID.
				if (qualifyValues && resolved instanceof IIterationHandle) {
					dto.setId(fResolver.resolveIterationName((IIterationHandle)resolved));
				}
				
				URL iconUrl = labelProvider.getImageUrl(resolved);
				if (iconUrl != null) {
					// In absolute mode an icon URL under the repository URL is rebased onto the
					// request URL. For example, with request base Q/ and repository base R/, the
					// icon R/icons/x.gif becomes Q/icons/x.gif; a URL that already starts with Q/
					// or does not start with R/ is kept as it is.
					if (fAbsoluteURIs) {
						String requestUrl = ResourceUtils.assertTrailingSlash(getRequestRepositoryURL());
						String repoUrl = ResourceUtils.assertTrailingSlash(fAuditableCommon.getRepositoryURI());
						String url = iconUrl.toString();
						if (!url.startsWith(requestUrl) && url.startsWith(repoUrl)) {
							url = new StringBuilder().append(requestUrl).append(url.substring(repoUrl.length())).toString();
						}
						dto.setIconUrl(url);
					} else {
						// In relative mode only the path and query part of the icon URL is sent.
						dto.setIconUrl(iconUrl.getFile());						
					}
				}
			}
			catch (PermissionDeniedException e) {
				// If the caller may not read the item, the label becomes the no-permission literal
				// while the id set earlier stays.
				dto.setLabel(Literals.getNoPermissionLiteral(null));
			}
			}
	}

	/**
	 * Wraps text in a ContentDTO and always runs inline link detection on it.
	 */
	public ContentDTO convertContent(IItemHandle itemContext, IProjectAreaHandle context, String content, boolean isHTML) {
		ContentDTO converted = RestFactory.eINSTANCE.createContentDTO();
		fillContentDTO(converted, content, itemContext, context, isHTML, true);
		return converted;
	}
	
	/**
	 * includeLinks is false only for change log entries, whose HTML is sent without detected
	 * inline links.
	 */
	private void fillContentDTO(ContentDTO dto, String content, IItemHandle itemContext, IProjectAreaHandle projectArea, boolean isHTML, boolean includeLinks) {
		dto.setContent(content);
		dto.setIsHTML(isHTML);
		if (includeLinks) {
			// Link detection reads the content back from the DTO, so offsets refer to the text
			// exactly as stored.
			List<InlineLinkDTO> inlineLinks = convertInlineLinks(itemContext, dto.getContent(), projectArea, isHTML);
			dto.getLinks().addAll(inlineLinks);
		}
	}

	/**
	 * Attribute DTOs are cached by attribute item UUID; the queryable-attribute variant uses
	 * path-based keys under the same prefix.
	 */
	public AttributeDTO convertAttribute(IAttribute attribute) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_ATTRIBUTE, attribute.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) return (AttributeDTO)cached;
		AttributeDTO result = createAttributeDto(attribute);
		addToCache(key, result);
		
		return result;
	}

	/**
	 * Builds a full attribute DTO: labels and ids, enumeration and value-set flags, dependent
	 * attribute identifiers and any value provider or validator configuration.
	 */
	private AttributeDTO createAttributeDto(IAttribute attribute) throws TeamRepositoryException {
		AttributeDTO converted = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createAttributeDTO();
		converted.setLabel(attribute.getDisplayName());
		converted.setId(attribute.getIdentifier());
		converted.setAttributeTypeId(attribute.getAttributeType());
		converted.setExternalId(WorkItemAttributes.getPropertyIdentifier(attribute.getIdentifier()).getStringIdentifier());
		converted.setIsEnumeration(AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()));
		converted.setHasValueSet(attribute.hasValueSet(fAuditableCommon, null));
		
		// When the project area's configuration uses time remaining, the time spent attribute is
		// shown with the localized "time remaining" label.
		if (WorkItem.TIME_SPENT_PROPERTY.equals(attribute.getIdentifier())) {
			ProcessConfigurationManager configuration = (ProcessConfigurationManager) fWorkItemCommon.getWorkItemConfiguration();
			if (configuration.usesTimeRemaining(attribute.getProjectArea(), null)) {
				converted.setLabel(Messages.getString("WorkItemRestService.ATTRIBUTE_NAME_TIME_REMAINING")); //$NON-NLS-1$
			}
		}
		// Dependencies are resolved in one batch with the small profile, and only their
		// identifiers are listed.
		if (!attribute.getDependencies().isEmpty()) {
			List<IAttribute> dependentAttributes = fResolver.resolveAuditables(attribute.getDependencies(), IAttribute.SMALL_PROFILE);
			for (IAttribute dependent: dependentAttributes) {
				converted.getDependentAttributes().add(dependent.getIdentifier());
			}
		}
		// The value provider and the validator are added in that order, and each only when it
		// names a script class.
		IProviderConfiguration config = fResolver.resolveProvider(attribute);
		if (config != null) {
			addValueProvider(converted, config.getValueProvider());
			addValueProvider(converted, config.getValidator());
			
		}
		return converted;
	}

	/**
	 * The queryable attribute id is its path string, which also forms the cache key in
	 * convertQueryableAttribute.
	 */
	private String getQueryableAttributeId(IQueryableAttribute attribute) {
		return QueryableAttributePath.createPathString(attribute);
	}
	
	/**
	 * Fills a DTO from a queryable attribute: the label is either the display name or the full
	 * path label joined by the localized separator. The null value is converted with no item or
	 * project area context, as HTML when the attribute type is in HTML_TYPES.
	 */
	private void fillAttributeDTO(AttributeDTO dto, IQueryableAttribute attribute, boolean usePathLabel) throws TeamRepositoryException {
		dto.setLabel(usePathLabel ? QueryableAttributePath.createPathLabel(attribute, Messages.getClientString("DTOConversionService.LABEL_SEPARATOR")) : attribute.getDisplayName());
		dto.setId(getQueryableAttributeId(attribute));
		dto.setAttributeTypeId(attribute.getAttributeType());
		dto.setExternalId(WorkItemAttributes.getPropertyIdentifier(attribute.getIdentifier()).getStringIdentifier());
		dto.setIsEnumeration(AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()));
		dto.setNullValue(convertAttributeValue(attribute.getIdentifier(), fResolver.resolveAttributeNullValue(attribute), null, null, false, AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType())));
		dto.setHasNullValue(attribute.hasNullValue());
		// Link attributes also receive their endpoint icon and the link flag; other attributes get
		// both cleared.
		fillLinkTypeAttributeDTO(dto, attribute);
	}

	
	/**
	 * Contributor DTOs are cached by contributor UUID; the contributor is resolved with the
	 * default contributor profile.
	 */
	public ContributorDTO convertContributor(IContributorHandle handle) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_CONTRIBUTOR, handle.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) {
			return (ContributorDTO)cached;
		}
		
		IContributor contributor = fResolver.resolveAuditable(handle, ItemProfile.CONTRIBUTOR_DEFAULT);
		ContributorDTO converted = RestFactory.eINSTANCE.createContributorDTO();
		converted.setItemId(contributor.getItemId().getUuidValue());
		converted.setName(contributor.getName());
		converted.setUserId(contributor.getUserId());
		converted.setEmailAddress(contributor.getEmailAddress());
		converted.setWebUri(fContributorService.getURIForContributor(handle));
		// The id, label and photo URL are filled only when RestUtils.isNthClient(4) is false; the
		// other fields are always set.
		if (!RestUtils.isNthClient(4)) {
			converted.setId(contributor.getItemId().getUuidValue());
			converted.setLabel(contributor.getName());	
			converted.setImageUrl(getPhotoURI(converted.getId()));
		}
		// The location URI is absolute, built from the request repository URL.
		Location location = Location.itemLocation(handle, getRequestRepositoryURL());
		converted.setLocationUri(location.toAbsoluteUri().toString());
		
		addToCache(key, converted);
		return converted;
	}
	
	/**
	 * A handle that is already a full IDeliverable is used as is; otherwise the deliverable is
	 * resolved with the full profile and its working copy is read, so the stored item itself is
	 * not touched here.
	 */
	public ReleaseDTO convertDeliverable(IDeliverableHandle deliverableHandle) throws TeamRepositoryException {
		
		IDeliverable deliverable;
		if(deliverableHandle instanceof IDeliverable) {
			deliverable= (IDeliverable) deliverableHandle;
		}else {
			deliverable= (IDeliverable) fResolver.resolveAuditable(deliverableHandle, IDeliverable.FULL_PROFILE).getWorkingCopy();
		}	
		
		ReleaseDTO releaseDTO = RestFactory.eINSTANCE.createReleaseDTO();	
		releaseDTO.setItemId(deliverable.getItemId().getUuidValue());
		
		// Optional fields are set only when present, so a DTO field left unset means the
		// deliverable has no such value.
		if (deliverable.getName() != null) {
			releaseDTO.setName(deliverable.getName());
		}
		
		if (deliverable.getCreationDate() != null) {
			releaseDTO.setCreationDate(deliverable.getCreationDate().getTime());
		}
		
		if (deliverable.getHTMLDescription() != null) {
			releaseDTO.setDescription(deliverable.getHTMLDescription().getXMLText());
		}
		
		if (deliverable.getIteration() != null) {
			// The iteration is converted without qualification, so its id stays the UUID.
			releaseDTO.setIteration(convertIteration(deliverable.getIteration(), false));
		}
		
		// The configuration URI is filled only when the release has a configuration management
		// link; it is the URI of that link's target reference.
		ILink configurationLink = fWorkItemServer.getConfigurationManagementLinkForRelease(deliverable);
		
		if (configurationLink != null) {
			IReference gcReference = configurationLink.getTargetRef();
			releaseDTO.setConfigurationURI(gcReference.createURI().toString());
		}
		
		releaseDTO.setIsArchived(deliverable.isArchived());
		
		releaseDTO.setIsFiltered(deliverable.isFiltered());
		
		
		// The artifact URI uses the item location under the request repository URL.
		if (deliverable.getArtifact() != null) {
			IItemHandle artifact = deliverable.getArtifact();
			Location itemLocation = Location.itemLocation(artifact, getRequestRepositoryURL());
			releaseDTO.setArtifactUri(itemLocation.toString());
		}
		
		// The sequence value is read from the concrete Deliverable, so this expects that
		// implementation type.
		releaseDTO.setSequenceValue(((Deliverable)deliverable).getSequenceValue());
		
		return releaseDTO;
	}
	
	/**
	 * Converts each deliverable in list order; one failure stops the whole list with an exception.
	 */
	public ReleaseDTO[] convertDeliverableList(List<? extends IDeliverableHandle> deliverables) throws TeamRepositoryException{
		List<ReleaseDTO> dtos = new ArrayList<ReleaseDTO>();
		
		for(IDeliverableHandle deliverable : deliverables) {
			ReleaseDTO releaseDTO = convertDeliverable(deliverable);
			dtos.add(releaseDTO);
		}
		
		return dtos.toArray(new ReleaseDTO[dtos.size()]);
	}

	/**
	 * Builds the photo URL of a contributor from the member photo service location with query
	 * "itemId=<id>", then keeps only path and query. For example, a full URL of Q/path?itemId=abc
	 * yields "/path?itemId=abc".
	 */
	private String getPhotoURI(String itemId) {
		String query = new StringBuilder().append("itemId=").append(itemId).toString();
		Location photoLocation = Location.serviceLocation(getRequestRepositoryURL(), IMemberPhotoService.class, null, query
				);
		URI photoUri = photoLocation.toAbsoluteUri();
		return photoUri.getPath() + "?" + photoUri.getQuery();
	}
	
	/**
	 * Project areas get a ProjectAreaDTO carrying the current configuration ETag, except for
	 * clients flagged by RestUtils.isVSClient; team areas and those clients get a plain UIItemDTO.
	 */
	public UIItemDTO convertProcessArea(IProcessAreaHandle handle) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_PROCESS_AREA, handle.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) return (UIItemDTO) cached;
		
		UIItemDTO o;
		if (!(handle instanceof IProjectAreaHandle) || RestUtils.isVSClient()) {
			o = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		}
		else {
			o = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createProjectAreaDTO();
			((ProjectAreaDTO)o).setConfigurationStateId(fProjectConfigurationService.getETag((IProjectAreaHandle)handle).getUuidValue());
		}
		// The generic fill sets the id, label and icon before the archived flag is read, so a
		// permission problem still leaves a labelled DTO.
		fillGenericDTO(o, handle, IDTOConversionService.NORMAL_LABELS, false);
		try {
			// Team areas and project areas need different item profiles to read the archived flag.
			ItemProfile <? extends IProcessArea> profile = 
				handle instanceof ITeamAreaHandle ? ItemProfile.TEAM_AREA_DEFAULT : ItemProfile.PROJECT_AREA_DEFAULT; 
			IProcessArea processArea = fResolver.resolveAuditable(handle, profile);
			// A permission failure while resolving leaves the archived flag at its default, and
			// the DTO is still cached.
			o.setIsArchived(processArea.isArchived());
		} catch (PermissionDeniedException e) {
			// ignore
		}
		
		addToCache(key, o);
		return o;	
	}
	
	/**
	 * Category DTOs combine the generic label and icon with the full hierarchical category path.
	 */
	public CategoryDTO convertCategory(ICategoryHandle handle) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_CATEGORY, handle.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) return (CategoryDTO) cached;
		
		CategoryDTO converted = RestFactory.eINSTANCE.createCategoryDTO();
		fillGenericDTO(converted, handle, IDTOConversionService.NORMAL_LABELS, false);
		String hierarchicalName = fResolver.resolveCategoryName(handle);
		converted.setPath(hierarchicalName);

		addToCache(key, converted);
		return converted;
	}
	
	/**
	 * Starts from the generic DTO for its id, then replaces the label with a duration text capped
	 * at hours and adds the validation pattern for that format; the icon is blanked.
	 */
	public UIItemDTO convertDuration(Duration duration, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UIItemDTO converted = convertGeneric(duration, IDTOConversionService.NORMAL_LABELS, false);
		// convertGeneric can return null, in which case null is passed on unchanged.
		if (converted != null) {
			DurationFormat format = new DurationFormat(fOutputLocale); 
			format.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
			converted.setLabel(format.format(duration));
			converted.setValidationRegex(format.getValidationExpression());
			converted.setIconUrl("");
		}
		return converted;
	}
	
	/**
	 * The generic fill handles a null handle with the unassigned label; dates, the current flag
	 * and the archived flag are filled only for a real iteration.
	 */
	public IterationDTO convertIteration(IIterationHandle handle, boolean qualifyValues) throws TeamRepositoryException {
		IterationDTO dto = RestFactory.eINSTANCE.createIterationDTO();
		fillGenericDTO(dto, handle, IDTOConversionService.NORMAL_LABELS, qualifyValues);
		if (handle != null) {
			IIteration iteration = fResolver.resolveAuditable(handle, ItemProfile.ITERATION_DEFAULT);
			IDevelopmentLine developmentLine = fResolver.resolveAuditable(iteration.getDevelopmentLine(), ItemProfile.DEVELOPMENT_LINE_DEFAULT);
			// The current flag is true when this iteration is the one its development line marks
			// as current.
			dto.setCurrent(iteration.sameItemId(developmentLine.getCurrentIteration()));
			// Start and end dates are converted to Timestamp and stay null when unset.
			dto.setStartDate(iteration.getStartDate() != null ? new Timestamp(iteration.getStartDate().getTime()) : null);
			dto.setEndDate(iteration.getEndDate() != null ? new Timestamp(iteration.getEndDate().getTime()) : null);
			dto.setIsArchived(iteration.isArchived());
		}
		return dto;
	}

	/**
	 * Comment bodies are always treated as HTML and scanned for inline links in the context of the
	 * owning item.
	 */
	public CommentDTO convertComment(IComment comment, IItemHandle itemContext, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		CommentDTO converted = RestFactory.eINSTANCE.createCommentDTO();
		converted.setCreator(convertContributor(comment.getCreator()));
		converted.setCreationDate(comment.getCreationDate());
		fillContentDTO(converted, comment.getHTMLContent().getXMLText(), itemContext, projectArea, true, true);
		return converted;
	}
	
	/**
	 * The descriptor fields are copied directly, and each approval becomes an ApprovalDTO with its
	 * approver (through the contributor cache) and state.
	 */
	public ApprovalDescriptorDTO convertApprovals(IApprovalDescriptor approvalDescriptor, List<IApproval> approvals) throws TeamRepositoryException {
		ApprovalDescriptorDTO converted = RestFactory.eINSTANCE.createApprovalDescriptorDTO();
		converted.setId(((ApprovalDescriptor)approvalDescriptor).getId());
		converted.setName(approvalDescriptor.getName());
		converted.setDueDate(approvalDescriptor.getDueDate());
		converted.setApprovalType(approvalDescriptor.getTypeIdentifier());
		converted.setCumulativeState(approvalDescriptor.getCumulativeStateIdentifier());
		for (IApproval approval: approvals) {
			ApprovalDTO convertedApproval = RestFactory.eINSTANCE.createApprovalDTO();
			convertedApproval.setApprover(convertContributor(approval.getApprover()));
			convertedApproval.setState(approval.getStateIdentifier());
			converted.getApprovals().add(convertedApproval);
		}
		return converted;
	}
	
	/**
	 * The item id is set before resolving, so if the caller may not read the attachment, a DTO
	 * with only the item id is returned and, because addToCache runs only inside the try, nothing
	 * is cached.
	 */
	public AttachmentDTO convertAttachment(IAttachmentHandle handle) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_ATTACHEMENT, handle.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) {
			return (AttachmentDTO)cached;
		}
		
		AttachmentDTO converted = RestFactory.eINSTANCE.createAttachmentDTO();
		converted.setItemId(handle.getItemId().getUuidValue());
		try {
			IAttachment attachment = fResolver.resolveAuditable(handle, IAttachment.FULL_PROFILE);
			converted.setId(attachment.getId());
			// The attachment name goes through the label provider, and the raw name is the
			// fallback when that lookup fails.
			converted.setName(getLabel(attachment, attachment.getName()));
			converted.setCreator(convertContributor(attachment.getCreator()));
			converted.setCreationDate(attachment.getCreationDate());
			
			converted.setContentType(attachment.getContent().getContentType());
			converted.setContentLength(attachment.getContent().getRawLength());
			addToCache(key, converted);
		} catch (PermissionDeniedException e) {
			// ignore
		}
		return converted;
	}
	
	/**
	 * Time sheet entries are cached by UUID; the time code is shown through its project label and
	 * its raw id.
	 */
	public TimeSheetEntryDTO convertTimeSheetEntry(ITimeSheetEntryHandle handle) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_TIMESHEET_ENTRY, handle.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) {
			return (TimeSheetEntryDTO)cached;
		}
		
		TimeSheetEntryDTO converted = RestFactory.eINSTANCE.createTimeSheetEntryDTO();
		ITimeSheetEntry entry = fResolver.resolveAuditable(handle, ITimeSheetEntry.FULL_PROFILE);
		converted.setItemId(entry.getItemId().getUuidValue());
		converted.setStartDate(entry.getStartDate());
		converted.setTimeCode(getTimeCodeLabel(entry));
		converted.setTimeCodeId(entry.getTimeCodeId());
		// Time spent is sent as its long value.
		converted.setTimeSpent(entry.getTimeSpent().longValue());
		converted.setCreator(convertContributor(entry.getCreator()));
		// A missing work type becomes an empty string instead of null.
		converted.setWorkType(entry.getWorkType() != null ? entry.getWorkType().getStringIdentifier() : "");

		addToCache(key, converted);
		return converted;
	}

	/**
	 * Builds an editable query DTO: name, ids, creator, expression tree, team and user
	 * associations, result columns, sort order and, for stored queries, CSV and HTML export links.
	 * A null descriptor gives null without touching the cache.
	 */
	public EditableQueryDTO convertQuery(IQueryDescriptor queryDescriptor) throws TeamRepositoryException {
		if (queryDescriptor == null) return null;
		
		String key = createKey(KEY_PREFIX_EDITABLE_QUERY, queryDescriptor.getItemId().getUuidValue());
		Object cached = getFromCache(key);
		
		if (cached != null) return (EditableQueryDTO)cached;		
		// These parameters record defaults chosen below, so that export links reproduce the
		// columns and sort order the DTO shows.
		Map<String, List<String>> exportQueryParams = new HashMap<String, List<String>>();
		IProjectAreaHandle projectArea = queryDescriptor.getProjectArea();
		EditableQueryDTO converted = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createEditableQueryDTO();
		converted.setName(queryDescriptor.getName());
		converted.setItemId(queryDescriptor.getItemId().getUuidValue());
		converted.setStateId(queryDescriptor.getStateId() != null ? queryDescriptor.getStateId().getUuidValue() : null);
		converted.setDescription(queryDescriptor.getDescription());
		
		converted.setCreator(convertGeneric(queryDescriptor.getCreator(), DEFAULT_CONTEXT, false));
		converted.setProjectAreaItemId(projectArea.getItemId().getUuidValue());
		
		// DTOExpression turns the query expression into a TermDTO and calls back into this
		// converter for attributes, operators and values.
		DTOExpression dtoExpression = new DTOExpression(new ServerEvaluationContext(projectArea, fWorkItemCommon), this);
		TermDTO termDTO = dtoExpression.createExpression(queryDescriptor.getExpression());
		converted.setExpression(termDTO);
		IAssociations associations = queryDescriptor.getAssociations();
		// Associations are split by target type: process areas go to team area associations,
		// contributors to user associations, each as a generic item.
		List<IAssociation> processAreas = associations.filterTargets(IProcessAreaHandle.class);
		
		for (IAssociation association : processAreas) {
			IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) association.getTarget();
			UIItemDTO processAreaDTO = convertGeneric(processAreaHandle, DEFAULT_CONTEXT, false);
			converted.getTeamAreaAssociations().add(processAreaDTO);
		}
		
		List<IAssociation> contributors = associations.filterTargets(IContributorHandle.class);
		for (IAssociation association : contributors) {
			IContributorHandle contributorHandle = (IContributorHandle) association.getTarget();
			UIItemDTO contributorDTO = convertGeneric(contributorHandle, DEFAULT_CONTEXT, false);
			converted.getUserAssociations().add(contributorDTO);
		}
		
		List<String> columnIdentifiers = QueryUtils.getColumnIdentifiers(queryDescriptor.getExpression());
		// When the expression names no columns, the default columns are used and written into the
		// export parameters as "col".
		if (columnIdentifiers.isEmpty()) {
			columnIdentifiers = AttributeHelper.DEFAULT_COLUMNS;
			exportQueryParams.put("col", columnIdentifiers);
		}
		IQueryType queryType = QueryTypeRegistry.getQueryType(queryDescriptor.getQueryType());
		// The attribute factory comes from the query's item type, so column and sort identifiers
		// are resolved against that item type in the query's project area.
		IQueryableAttributeFactory factory = QueryableAttributes.getFactory(queryType.getQueryItemType());
		
		for (String column: columnIdentifiers) {
			IQueryableAttribute attribute = fResolver.resolveAttribute(column, factory, projectArea);
			AttributeDTO attributeDTO = convertQueryableAttribute(attribute, false);
			converted.getColumns().add(attributeDTO);
		}
		
		List<SortCriteria> sortCriteria = QueryUtils.getSortCriteria(queryDescriptor.getExpression());
		// When no sort criteria exist, the default ones are used and their identifiers and
		// ascending flags are written into the export parameters as parallel "sortId" and
		// "sortOrder" lists.
		if (sortCriteria.isEmpty()) {
			sortCriteria = AttributeHelper.DEFAULT_SORT_COLUMNS;
			List<String> sortIds = new ArrayList<String>(sortCriteria.size());
			List<String> sortOrders = new ArrayList<String>(sortCriteria.size());
			for (SortCriteria s : sortCriteria) {
				sortIds.add(s.getAttributeIdentifier());
				sortOrders.add(Boolean.toString(s.isAscending()));
			}
			exportQueryParams.put("sortId", sortIds);
			exportQueryParams.put("sortOrder", sortOrders);
		}
		for (SortCriteria criteria: sortCriteria) {
			IQueryableAttribute attribute = fResolver.resolveAttribute(criteria.getAttributeIdentifier(), factory, projectArea);
			SortOrderDTO sortOrderDTO = convertSortOrder(attribute, criteria.isAscending());
			converted.getSorting().add(sortOrderDTO);
		}
		
		// Export links are built only for queries that already exist in the repository, and they
		// are sent as relative URLs.
		if (!queryDescriptor.isNewItem()) {
			Location csvExportLink = ExportLocations.createExportLocation(queryDescriptor, ExportLocations.ExportType.CSV, exportQueryParams, getRequestRepositoryURL());
			converted.setCsvExportLink(RestUtils.createRelativeLocationURL(csvExportLink));
			Location htmlExportLink = ExportLocations.createExportLocation(queryDescriptor, ExportLocations.ExportType.HTML, exportQueryParams, getRequestRepositoryURL());
			converted.setHtmlExportLink(RestUtils.createRelativeLocationURL(htmlExportLink));
		}
		
		addToCache(key, converted);
		return converted;
	}
	
	/**
	 * Caches by attribute path; work item attributes first get the full attribute DTO, then
	 * fillAttributeDTO overwrites the label, id and other shared fields with the queryable view.
	 */
	public AttributeDTO convertQueryableAttribute(IQueryableAttribute attribute, boolean usePathLabel) throws TeamRepositoryException {
		String key = createKey(KEY_PREFIX_ATTRIBUTE, getQueryableAttributeId(attribute));
		Object cached = getFromCache(key);
		
		if (cached != null) return (AttributeDTO) cached;

		AttributeDTO result = null;
		if (attribute instanceof QueryableWorkItemAttribute) {
			result = createAttributeDto(((QueryableWorkItemAttribute) attribute).getAttribute());
		} else {
			result	= com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createAttributeDTO();
		}
		fillAttributeDTO(result, attribute, usePathLabel);
		addToCache(key, result);

		return result;
	}
	
	/**
	 * Arity is 0 for unary operators and 1 otherwise; the label is localized for the output
	 * locale.
	 */
	public OperatorDTO convertOperator(AttributeOperation operator) {
		OperatorDTO dto = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createOperatorDTO();
		dto.setId(operator.getIdentifier());
		dto.setLabel(operator.getDisplayName(LocalizationContext.createCustomContext(fOutputLocale)));
		dto.setArity(operator.isUnary() ? 0 : 1);
		return dto;
	}
	
	/**
	 * Null name or arguments become empty strings, so clients never receive null for them.
	 */
	public VariableDTO convertVariable(IAttributeVariable<?> variable) {
		VariableDTO dto = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createVariableDTO();
		dto.setId(variable.getId());
		dto.setName(variable.getName() == null ? "" : variable.getName());
		dto.setLabel(variable.getDisplayName());
		dto.setArguments(variable.getArguments() == null ? "" : variable.getArguments());
		return dto;
	}
	
	/**
	 * Sort order DTOs reuse the attribute fill with the display name label and add the direction.
	 */
	public SortOrderDTO convertSortOrder(IQueryableAttribute attribute, boolean ascending) throws TeamRepositoryException {
		SortOrderDTO dto = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createSortOrderDTO();
		fillAttributeDTO(dto, attribute, false);
		dto.setAscending(ascending);
		return dto;
	}
	
	/**
	 * Change entries keep their HTML but skip inline link detection.
	 */
	public ChangeDTO convertChangeLogEntry(ChangeLogDTO changeLogEntry, IItemHandle itemContext, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		ChangeDTO converted = RestFactory.eINSTANCE.createChangeDTO();
		converted.setModifiedBy(convertContributor(changeLogEntry.getModifiedBy()));
		converted.setModifiedDate(new Timestamp(changeLogEntry.getModifiedDate().getTime()));
		fillContentDTO(converted, changeLogEntry.getHtmlContent(), itemContext, projectArea, true, false);
		return converted;
	}

	/**
	 * Carries only the item id, which tells clients that the item exists but its contents are not
	 * available.
	 */
	private WorkItemDTO createNoPermissionDTO(IWorkItemHandle handle) {
		WorkItemDTO converted = RestFactory.eINSTANCE.createWorkItemDTO();
		converted.setItemId(handle.getItemId().getUuidValue());
		return converted;
	}
	
	
	/**
	 * Builds a link-style DTO for an item handle, cached under "ItemTypeDTO/<uuid>"; the DTO is
	 * cached even when label lookup fails, in which case it holds no label or URLs.
	 */
	public LinkDTO convertToItemTypeDTO(IItemHandle handle) {
		String key = new StringBuilder().append("ItemTypeDTO/").append(handle.getItemId().getUuidValue()).toString();
		Object cached = getFromCache(key);
		
		if (cached != null) return (LinkDTO)cached;
		LinkDTO converted = RestFactory.eINSTANCE.createLinkDTO();
		try {
			String label = fServerService.getServerLabelProvider().getText(handle);
			converted.setComment(label);
			// Contributors use the contributor service URI both as the REST URL and as the web
			// URI.
			if (handle instanceof IContributorHandle) {
				IContributorHandle contributorHandle = (IContributorHandle)handle;
				String uri = fContributorService.getURIForContributor(contributorHandle);
				converted.setItemId(contributorHandle.getItemId().getUuidValue());
				converted.setUrl(uri);
				converted.setWeburi(uri);
			}
			else if (handle instanceof IWorkItemHandle) {
				Location location = Location.itemLocation(handle, getRequestRepositoryURL(), null, null);
				converted.setItemId(handle.getItemId().getUuidValue());
				converted.setUrl(location.toAbsoluteUri().toString());
				// The web URI is set only when the redirect service reports a web UI for that
				// location.
				if (fRedirectService.hasWebUI(location)) {
					converted.setWeburi(fRedirectService.getWebUIURI(location));
				}
			}
		} catch (TeamRepositoryException e) {
			// ignore, just that label cannot be resolved
		}
		addToCache(key, converted);
		return converted;
	}
	
	public AccessContextDTO convertAccessContext(Object resolved) {
		// The cache key joins the access-context prefix with the key from getCacheKey into one
		// segment.
		String key = createKey(new StringBuilder().append(KEY_PREFIX_ACCESS_CONTEXT).append(getCacheKey(resolved)).toString());
		Object cached = getFromCache(key);
		
		if (cached != null) return (AccessContextDTO)cached;
		
		AccessContextDTO result = null;
		
		// Only UUIDs, access groups and process areas are accepted; any other value (including
		// null) throws IllegalArgumentException and nothing is cached.
		if (resolved instanceof UUID) {
			result = convertAccessContext((UUID)resolved);
		}
		else if (resolved instanceof IAccessGroup) {
			result = convertAccessContext((IAccessGroup)resolved);
		}
		else if (resolved instanceof IProcessArea) {
			result = convertAccessContext((IProcessArea)resolved);
		}
		
		if (result != null) {
			addToCache(key, result);
			return result;
		}
		else {
			throw new IllegalArgumentException("input must be of type UUID, IAccessGroup or IProcessArea");
		}
	}
	
	/**
	 * The public context gets a fixed name, type and bundled icon; any other UUID becomes an
	 * unknown entry without an icon.
	 */
	private AccessContextDTO convertAccessContext(UUID contextId) {
		AccessContextDTO dto = RestFactory.eINSTANCE.createAccessContextDTO();
		dto.setContextId(contextId.getUuidValue());
		dto.setIsDefault(false);
		dto.setArchived(false);
		if (IContext.PUBLIC.equals(contextId)) {
			dto.setName("Public");
			dto.setType("public");
			dto.setIconUrl(getImageURL("icons/obj16/public_context_obj.gif"));
		}
		else {
			dto.setName(Literals.getUnknownLiteral(null, contextId.getUuidValue()));
			dto.setType("unknown");
			dto.setIconUrl(null);
		}
		return dto;
	}

	/**
	 * Access groups take their name and archived flag from the group and use a bundled
	 * access-group icon.
	 */
	private AccessContextDTO convertAccessContext(IAccessGroup accessGroup) {
		AccessContextDTO dto = RestFactory.eINSTANCE.createAccessContextDTO();
		dto.setContextId(accessGroup.getContextId().getUuidValue());
		dto.setIsDefault(false);
		dto.setArchived(accessGroup.isArchived());
		dto.setName(accessGroup.getName());
		dto.setType("accessgroup");
		dto.setIconUrl(getImageURL("icons/obj16/access-group_obj.gif"));
		return dto;
	}
	
	/**
	 * A process area's icon comes from the server label provider; if that lookup fails, the icon
	 * is left null.
	 */
	private AccessContextDTO convertAccessContext(IProcessArea processArea) {
		AccessContextDTO dto = RestFactory.eINSTANCE.createAccessContextDTO();
		dto.setContextId(processArea.getItemId().getUuidValue());
		dto.setIsDefault(false);
		dto.setArchived(processArea.isArchived());
		
		URL imageUrl = null;
		try {
			imageUrl = fServerService.getServerLabelProvider().getImageUrl(processArea);
		} catch (TeamRepositoryException e) {
			// ignore
		}
		dto.setName(processArea.getName());
		dto.setType("processarea");
		dto.setIconUrl(imageUrl != null ? imageUrl.toString() : null);
		
		return dto;
	}

	/**
	 * The cache key includes the project area only for link types that have CALM type information,
	 * because their service providers depend on the linking context; other link types are cached
	 * once for all project areas.
	 */
	public LinkTypeDTO convertLinkType(IEndPointDescriptor type, IProjectLinkingContext linkingContext) throws TeamRepositoryException {
		if (type == null || linkingContext == null) {
			throw new IllegalArgumentException();
		}

		CALMLinkTypeInformation calmLinkType = CALMLinkTypeInformationRegistry.getLinkTypeInformation(type.getLinkType());
		String key = null;
		if (calmLinkType != null) {
			key = createKey(KEY_PREFIX_LINK_TYPE, linkingContext.getProjectArea().getItemId().getUuidValue(), 
					type.getLinkType().getLinkTypeId(), type.getId());
		}
		else {
			key = createKey(KEY_PREFIX_LINK_TYPE, type.getLinkType().getLinkTypeId(), type.getId());
		}
		
		Object cached = getFromCache(key);
		if (cached != null) {
			return (LinkTypeDTO)cached;
		}		

		LinkTypeDTO converted = RestFactory.eINSTANCE.createLinkTypeDTO();
		converted.setDisplayName(type.getDisplayName());
		// A missing icon leaves the icon URL unset; otherwise fAbsoluteURIs chooses the full URL
		// or only its path.
		URL iconUrl = LabelProviderUtils.getRemoteURL(type.getIcon(), getRequestRepositoryURL());
		if (iconUrl != null) {
			converted.setIconUrl(fAbsoluteURIs ? iconUrl.toString() : iconUrl.getFile());
		}
		converted.setId(type.getLinkType().getLinkTypeId());
		converted.setIsSingleValued(!type.isMultiValued());
		converted.setIsSource(type.isSource());
		converted.setIsSymmetric(WorkItemLinkTypes.isSymmetric(type));
		converted.setIsUserDeleteable(WorkItemLinkTypes.isUserDeletable(type));
		converted.setIsUserWriteable(WorkItemLinkTypes.isUserWritable(type));
		converted.setEndpointId(type.getId());
		converted.setIsInternal(type.getLinkType().isInternal());
		if (type.getReferencedItemType() != null) {
			converted.setItemType(type.getReferencedItemType().getName());
		}
		
		if (calmLinkType != null) {
			converted.setProjectLinkType(calmLinkType.getProjectLinkType());
			
			// Each service provider found for the linking context is added and also marks the type
			// as writable and deletable by the user, overriding the values set above.
			if(calmLinkType.hasPickerServiceDescriptionForTarget()) {
				Collection<ServiceProvider> serviceProviders = calmLinkType.getServiceProviders(linkingContext);
				for (ServiceProvider serviceProvider : serviceProviders) {
					converted.getCalmServiceProviders().add(convertServiceProvider(serviceProvider));
					converted.setIsUserDeleteable(true);
					converted.setIsUserWriteable(true);
				}
			}
		}
		addToCache(key, converted);
		return converted;
	}
	
	/**
	 * Adds the actual links of one endpoint type of one work item to the link type description;
	 * the result is cached per work item, link type and endpoint, separately from the shared link
	 * type entry.
	 */
	public LinkTypeDTO convertLinkTypeWithLinks(IEndPointDescriptor type, IWorkItemReferences references, IProjectLinkingContext linkingContext, IWorkItem itemContext) throws TeamRepositoryException {
		if (type == null || itemContext == null || references == null ) {
			throw new IllegalArgumentException();
		}
		
		String key = createKey(KEY_PREFIX_LINK_TYPE, itemContext.getItemId().getUuidValue(), 
					type.getLinkType().getLinkTypeId(), type.getId());
		
		Object cached = getFromCache(key);
		if (cached != null) {
			return (LinkTypeDTO)cached;
		}

		// Links are added to the object returned by EMFHelper.copy, not to the DTO held in the
		// link-type cache entry shared across work items.
		LinkTypeDTO converted = (LinkTypeDTO)EMFHelper.copy(convertLinkType(type, linkingContext));
		
		List<IReference> typeReferences = references.getReferences(type);
		// References are sorted in place with ReferenceComparator, so the order of links in the
		// DTO does not depend on the order in which the repository returned them.
		Collections.sort(typeReferences, new ReferenceComparator());
		
		// The project area's OSLC link type mappings feed the link configuration context that
		// convertLink uses to add configuration parameters to URLs.
		Map<String, String> oslcLinkTypeMappings = fWorkItemServer.getWorkItemConfiguration().getCachedOSLCLinkTypeMappings(itemContext.getProjectArea());
		ILinkConfigurationContext linkConfigurationContext = fWorkItemServer.createLinkConfigurationContext(oslcLinkTypeMappings);
		
		for (IReference reference : typeReferences) {
			LinkDTO linkDTO = convertLink(reference, itemContext, linkConfigurationContext);
			converted.getLinkDTOs().add(linkDTO);
		}
		
		addToCache(key, converted);
		return converted;
	}
	
	/**
	 * Link attributes get their endpoint icon URL when the endpoint and an icon path exist, and
	 * the link flag; all other attributes get no image and the link flag cleared.
	 */
	private void fillLinkTypeAttributeDTO(AttributeDTO attributeDTO, IQueryableAttribute attribute) {	
		if(attribute instanceof QueryableLinkAttribute) {
			QueryableLinkAttribute qa = (QueryableLinkAttribute)attribute;
			if(qa.getEndPointDescriptor()!=null && qa.getEndPointDescriptor().getIcon()!=null && qa.getEndPointDescriptor().getIcon().getPath()!=null){
				URL iconUrl = LabelProviderUtils.getRemoteURL(qa.getEndPointDescriptor().getIcon(), getRequestRepositoryURL());
				attributeDTO.setImageURL(iconUrl.toString());
			} else {
				attributeDTO.setImageURL(null);
			}
			attributeDTO.setIsLink(true);
		} else { 
			attributeDTO.setImageURL(null);
			attributeDTO.setIsLink(false);
		}
	}

	/**
	 * Converts the link as usual, then appends the configuration URI parameter to its URL when the
	 * context reports one for this work item and link type.
	 */
	public LinkDTO convertLink(IReference reference, IWorkItem workItem, ILinkConfigurationContext context) throws TeamRepositoryException {		
		LinkDTO converted = convertLink(reference, workItem.getProjectArea());
		ILinkType linkType = reference.getLink().getLinkType();
		String configurationURI = context.getConfigurationManagementUriForWorkItemByLinkType(workItem,
				linkType.getLinkTypeId());
		if (configurationURI != null) {
			converted.setUrl(ConfigurationManagementUtil.appendConfigurationURIParameter(converted.getUrl(), configurationURI));
		}
		return converted;
	}	

	/**
	 * Starts with the reference URI and comment, then enriches item references with a label, item
	 * id, REST and web URIs and, for attachments, work items and time sheet entries, a nested
	 * target DTO; URI references only get a label from the extractor.
	 */
	public LinkDTO convertLink(IReference reference, IProcessAreaHandle projectArea) {
		LinkDTO converted = RestFactory.eINSTANCE.createLinkDTO();
		converted.setUrl(reference.createURI().toString());
		converted.setComment(reference.getComment());
		
		if (reference.isItemReference()) {
			Object resolved = reference.resolve();
			// The label provider text replaces the stored comment, and the stored comment is the
			// fallback when no label can be found.
			converted.setComment(getLabel(resolved, reference.getComment()));
			
			try {
				// add additional information if possible
				if (resolved instanceof IContributorHandle) {
					IContributorHandle contributorHandle = (IContributorHandle)resolved;
					String uri = fContributorService.getURIForContributor(contributorHandle);
					converted.setItemId(contributorHandle.getItemId().getUuidValue());
					converted.setUrl(uri);
					converted.setWeburi(uri);
				}
				else if (resolved instanceof IItemHandle) {
					IItemHandle itemHandle = (IItemHandle)resolved;
					converted.setItemId(itemHandle.getItemId().getUuidValue());
					String query = null;
					ILink link = reference.getLink();
					// Change set links get a query carrying the project area id, plus the
					// reference's extra info with "Workspace=" changed to "workspace=". For
					// example, extra info "Workspace=abc" gives
					// "projectAreaId=<id>&workspace=abc".
					if(link != null && "com.ibm.team.filesystem.workitems.change_set".equals(link.getLinkTypeId())) {
						query = new StringBuilder().append("projectAreaId=").
								append(projectArea.getItemId().getUuidValue()).toString();
						String info = reference.getExtraInfo();
						if (info != null) {
							// append the extra info with a lower-case workspace parameter name
							query = new StringBuilder().append(query).append("&").
									append(info.replace("Workspace=", "workspace=")).toString();
						}
					}
					// The URL is rebuilt as an absolute item location under the request repository
					// URL, replacing the raw reference URI.
					Location location = Location.itemLocation(itemHandle, getRequestRepositoryURL(), query, null);
					converted.setUrl(location.toAbsoluteUri().toString());
					if (fRedirectService.hasWebUI(location)) {
						converted.setWeburi(fRedirectService.getWebUIURI(location));
					}
				}
				
				// These checks are independent, not else-if, so a handle matching more than one
				// type would get the later target.
				if (resolved instanceof IAttachmentHandle) {
					AttachmentDTO attachmentDTO = convertAttachment((IAttachmentHandle) resolved);
					converted.setTarget(attachmentDTO);
				}
				
				if (resolved instanceof IWorkItemHandle) {
					// Work item targets go through convertWorkItem, so an unreadable target
					// becomes an id-only DTO instead of an error.
					WorkItemDTO workItemDTO = convertWorkItem((IWorkItemHandle) resolved, SMALL_PROFILE, 2);
					converted.setTarget(workItemDTO);
				}

				if (resolved instanceof ITimeSheetEntryHandle) {
					TimeSheetEntryDTO timeSheetEntryDTO = convertTimeSheetEntry((ITimeSheetEntryHandle) resolved);
					converted.setTarget(timeSheetEntryDTO);
				}
				
			} catch (TeamRepositoryException e) {
				// any problem here is not important, we still have a link
			}
		} else if (reference.isURIReference()) {
			// URI references take their display text from the label extractor and keep the raw URI
			// as the URL.
			converted.setComment(fURIReferenceLabelExtractor.getLabel(reference));
		}

		return converted;
	}
	
	/**
	 * Detects links in content and returns one InlineLinkDTO per detected link that yields at
	 * least one URI, with offset and length into the content. Relative references are resolved
	 * against the item's public-URI location when a handle is given.
	 */
	public List<InlineLinkDTO> convertInlineLinks(IItemHandle handle, String content, IProjectAreaHandle projectArea, boolean isHTML) {
		LinkDetector linkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(true);
		URI baseURI = handle != null ? Location.itemLocation(handle, fAuditableCommon.getPublicRepositoryURI()).toAbsoluteUri() : null;
		linkDetector.setContext(new SimpleWorkItemLinkDetectorContextProvider(baseURI, projectArea));
		List<DetectedTextLink> textLinks = isHTML ? linkDetector.match(XMLString.createFromXMLText(content)) : linkDetector.match(content);
		List<InlineLinkDTO> converted = new LinkedList<InlineLinkDTO>();
		for (DetectedTextLink detectedTextLink : textLinks) {
			// Links inside structured links are skipped, since the surrounding markup already
			// represents them.
			if (detectedTextLink.isInStructuredLink()) {
				continue;
			}
			InlineLinkDTO dto = RestFactory.eINSTANCE.createInlineLinkDTO();
			dto.setOffset(detectedTextLink.getOffset());
			dto.setLength(detectedTextLink.getLength());
			List<URI> uris = detectedTextLink.createURIs();
			for(URI uri : uris){
				// URI text links may contain XML escapes such as "&amp;", so the URI text is
				// unescaped first; if the unescaped text is not a valid URI, it is added as is
				// with an empty web URI.
				if (detectedTextLink instanceof URILinkDetector.DetectedURITextLink) {
					XMLString xmlURI = XMLString.createFromXMLText(uri.toString());		
					try {
						URI restoredUri = new URI(xmlURI.getPlainText());
						addToInlineLinkDTO(dto, restoredUri, fRedirectService);
					}
					catch (URISyntaxException e) {
						dto.getUri().add(xmlURI.getPlainText());
						dto.getWeburi().add("");
					}
				}
				else {
					addToInlineLinkDTO(dto, uri, fRedirectService);
				}
			}
			// A detected link for which nothing was added, for example a contributor link with no
			// web form, is dropped.
			if (!dto.getUri().isEmpty()) {
				converted.add(dto);
			}
		}
		
		return converted;
	}
	
	/**
	 * Appends one entry to the parallel uri and weburi lists, so both lists always grow together.
	 * When a web URI exists, contributors use it for both entries and other items keep the
	 * original URI; contributors without a web URI add nothing; any failure adds the original URI
	 * with an empty web URI.
	 */
	private void addToInlineLinkDTO(InlineLinkDTO dto, URI uri, IWorkItemWebUIRedirector redirectService) {
		try {
			IUriConverter uriProvider = new WebUriConverter(redirectService, fAuditableCommon, fContributorService);
			Location location = Location.location(uri);
			URI webUri = uriProvider.convert(location);
			if (webUri != null) {
				if (IContributor.ITEM_TYPE.equals(location.getItemType())) {
					dto.getUri().add(webUri.toString());
				}
				else {
					dto.getUri().add(uri.toString());
				}
				dto.getWeburi().add(webUri.toString());
				return;
			}
			else if (IContributor.ITEM_TYPE.equals(location.getItemType())) {
				return;
			}
		} catch (Exception e) {
			// just add link as text
			
		}
		dto.getUri().add(uri.toString());
		dto.getWeburi().add("");
	}

	/**
	 * Copies the provider name, service document URL and link type ids, and sets the creation and
	 * selection dialog flags only when the target description declares the matching picker.
	 */
	private ServiceProviderDTO convertServiceProvider(ServiceProvider serviceProvider) {
		CALMLinkTypeInformation calmLinkType = serviceProvider.getLinkTypeInfo();
		ServiceProviderDTO calmServiceDTO = com.ibm.team.calm.foundation.common.internal.rest.dto.RestFactory.eINSTANCE.createServiceProviderDTO();
		calmServiceDTO.setName(serviceProvider.getProviderName());
		calmServiceDTO.setServiceDocumentUrl(serviceProvider.getProviderServiceUrl());
		calmServiceDTO.setProjectLinkType(calmLinkType.getProjectLinkType());
		calmServiceDTO.setItemLinkType(calmLinkType.getItemLinkTypeId());
		
		OSLCResourceDescription targetDesc = calmLinkType.getTargetResourceDescription();
		
		calmServiceDTO.setHasCreationDialog(targetDesc != null && targetDesc.hasPickerServiceDescription(OSLCResourceDescription.PickerType.CREATION));
		calmServiceDTO.setHasSelectionDialog(targetDesc != null && targetDesc.hasPickerServiceDescription(OSLCResourceDescription.PickerType.SELECTION));
		return calmServiceDTO;
	}
	
	/**
	 * Provides a stable identifier for <code>resolved</code>.
	 * 
	 * @param resolved the resolved object
	 */
	private String getIdentifier(Object resolved) {
		// Checks types in this order and returns the first match: access group context id, item
		// id, literal identifier, work item type id, identifier string, duration as long, date in
		// RFC 3339; anything else uses toString, and null gives null.
		if (resolved instanceof IAccessGroup) {
			IAccessGroup group = (IAccessGroup)resolved;
			return group.getContextId().getUuidValue();
		}
		else if (resolved instanceof IItemHandle) {
			IItemHandle handle = (IItemHandle)resolved;
			return handle.getItemId().getUuidValue();
		}
		else if (resolved instanceof ILiteral) {
			ILiteral literal = (ILiteral)resolved;
			return literal.getIdentifier2().getStringIdentifier();
		}
		else if (resolved instanceof IWorkItemType) {
			IWorkItemType type = (IWorkItemType)resolved;
			return type.getIdentifier();
		}
		else if (resolved instanceof Identifier<?>) {
			Identifier<?> identifier = (Identifier<?>)resolved;
			return identifier.getStringIdentifier();
		}
		else if (resolved instanceof Duration) {
			Duration duration = (Duration)resolved;
			return Long.toString(duration.longValue());
		}
		else if (resolved instanceof Date) {
			Date date = (Date) resolved;
			return DateUtils.formatTimeRFC3339(date);
		}
		return resolved == null ? null : resolved.toString();
	}
	
	/**
	 * Returns the label provider text for an element, cached per item UUID for handles; a null
	 * element or a lookup failure returns the fallback.
	 */
	private String getLabel(Object element, String fallBack) {
		if (element == null) return fallBack;
		ServerLabelProviderContext context = new ServerLabelProviderContext(2);
		try {
			if (element instanceof IItemHandle) {
				String key = createKey(KEY_PREFIX_LABEL, ((IItemHandle) element).getItemId().getUuidValue());
				Object cached = getFromCache(key);
				
				if (cached != null) return (String)cached;
				String result = fServerService.getServerLabelProvider().getText(context, element);
				addToCache(key, result);

				return result;
			}
			
			return fServerService.getServerLabelProvider().getText(context, element);
		} catch (TeamRepositoryException e) {
			return fallBack;
		}
	}
	
	/**
	 * Returns the label of the project area time code whose id matches the entry, or the raw time
	 * code id when none matches.
	 */
	private String getTimeCodeLabel(ITimeSheetEntry entry) throws TeamRepositoryException {
		List<IWorkItemCommon.ITimeCode> timeCodes = fWorkItemCommon.getTimeCodes(entry.getProjectArea());
		
		for(IWorkItemCommon.ITimeCode timeCode : timeCodes){
			if(timeCode.getTimeCodeId().equals(entry.getTimeCodeId())){
				return timeCode.getTimeCodeLabel(); 
			}
		}
		return entry.getTimeCodeId();
	}
	
	/**
	 * Looks up an icon bundled in the work item service plugin and returns its remote path under
	 * the request URL; a missing file or any lookup error gives null.
	 */
	private String getImageURL(String imagePath) {
		URL imageURL = FileLocator.find("com.ibm.team.workitem.service", new Path(imagePath)); //$NON-NLS-1$

		if(imageURL!=null) {
			try {
				return ResourceLocation.getRemoteResourceURLPath(imageURL.toURI(), getRequestRepositoryURL());
			} catch (MalformedURLException e) {	
				//ignore
			} catch (TeamRepositoryException e) {
				// ignore
			} catch (URISyntaxException e) {
				//ignore
			}
		}
		return null;		
	}
	
	/**
	 * Server-side auditable services report the URI the request came in on; otherwise the
	 * repository URI is used.
	 */
	private String getRequestRepositoryURL() {
		if (fAuditableCommon instanceof IAuditableServer) {
			return ((IAuditableServer) fAuditableCommon).getRequestRepositoryURI();
		}
		return fAuditableCommon.getRepositoryURI();
	}
	
	/**
	 * Returns null when the configuration is null or names no script class; otherwise the DTO
	 * carries the class, the element name and the whole configuration tree serialized as JSON
	 * under "configuration".
	 */
	public ValueProviderDTO convertValueProvider(IConfiguration valueProvider) {
		String providerClass = valueProvider != null ? valueProvider.getScriptClass() : null;
		if (providerClass != null) {
			ValueProviderDTO result = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createValueProviderDTO();
			result.setScriptClass(providerClass);
			result.setType(valueProvider.getElementName());
			JSONObject object = convertValueProviderConfiguration(valueProvider);
			result.getProperties().put(PARAM_CONFIGURATION, object.toString());
			return result;
		}
		return null;
	}
	
	private void addValueProvider(AttributeDTO dto, IConfiguration valueProvider) {
		ValueProviderDTO result = convertValueProvider(valueProvider);
		if (result != null) {
			dto.getValueProvider().add(result);
		}
	}
	
	/**
	 * Serializes a configuration node and its children recursively: each node stores its element
	 * name under "_name", each attribute under its own name and its children as an array under
	 * "_children". For example, a node "p" with attribute a="1" and no children gives
	 * {"_name":"p","a":"1","_children":[]}.
	 */
	private JSONObject convertValueProviderConfiguration(IConfiguration configuration) {
		JSONObject object = new JSONObject();
		object.put(PARAM_NAME, configuration.getElementName());
		for (String attributeName:configuration.getAttributeNames()) {
			object.put(attributeName, configuration.getString(attributeName));
		}
		JSONArray array = new JSONArray();
		for (IConfiguration childCfg:configuration.getChildren()) {
			array.add(convertValueProviderConfiguration(childCfg));
		}
		object.put(PARAM_CHILDREN, array);
		return object;
	}
	
	/**
	 * Joins the parts with "/" and no leading or trailing separator, so createKey("a", "b", "c")
	 * gives "a/b/c" and a single part is returned unchanged.
	 */
	private String createKey(String... parts) {
		StringBuffer result = new StringBuffer();
		for (int idx = 0; idx < parts.length; idx++) {
			if (idx > 0) {
				result.append('/');
			}
			result.append(parts[idx]);
		}
		return result.toString();
	}
	
}
