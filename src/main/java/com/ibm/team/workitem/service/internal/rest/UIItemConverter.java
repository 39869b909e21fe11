/*
 * Converts work item attribute values into REST DTOs that carry an id, a label, an icon URL and a
 * null-value flag. The values include enumeration literals, iterations, categories, contributors,
 * team and project areas, approval states and types, and workflow actions. Each instance is built
 * by getInstance for one server, optional workflow info and locale, and keeps per-instance state:
 * a localization context, a configuration value cache and a lazily filled map of null values per
 * attribute type. convertToDTOs sends interval attributes down the iteration path, which marks the
 * current iteration, adds an unassigned entry and qualifies duplicate labels. Other attribute
 * types go through a label provider, an optional sort and convertToDTO. getSummaryDTOforWorkItem
 * builds a separate summary DTO from a work item's fields.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.model.ConfigurationItem;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.IterationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.AttributeComparatorFactory;
import com.ibm.team.workitem.service.internal.AttributeServerLabelProviderFactory;
import com.ibm.team.workitem.service.internal.IServerLabelProvider;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * utility to convert attributes types like enumerations into the {@link UIItemDTO} used by the REST API
 */
@Deprecated
public class UIItemConverter {

	/**
	 * Named values for the doSort argument of convertToDTOs and convertActionsToDTOs.
	 */
	public static final boolean DO_SORT = true;
	public static final boolean DO_NOT_SORT = false;
	
	/**
	 * Item type written by convertVariableToDTO, which keeps variable DTOs apart from value DTOs
	 * whose item type is an attribute type identifier.
	 */
	public static final String TYPE_VARIABLE = "variable";
		
	/**
	 * Shared zero-length result that convertToDTOs returns for every null items array.
	 */
	private static final UIItemDTO[] NO_ITEM_DTOS = new UIItemDTO[0];

	private final IWorkItemCommon fWorkItemServer;
	private final IAuditableServer fAuditableServer;
	private final IWorkflowInfo fWorkflowInfo;
	/**
	 * Only getSummaryDTOforWorkItem reads this cache, to look up a work item's priority, severity
	 * and type.
	 */
	private final LocalConfigurationValueCache fCache;
	/**
	 * Null values memoized by attribute type identifier and filled by getNullValue. A null result
	 * is stored as well, so containsKey rather than get decides whether a lookup is a hit.
	 */
	private final HashMap<String, Object> fNullValues;
	/**
	 * Shared by the label providers, the comparators and the iteration collator, so labels and
	 * sort order follow the requested locale.
	 */
	private final LocalizationContext fLocalizationContext;

	private UIItemConverter(IWorkItemServer workItemServer, IWorkflowInfo workflowInfo, Locale locale) {
		fWorkItemServer = workItemServer;
		fAuditableServer = workItemServer.getAuditableServer();
		fWorkflowInfo = workflowInfo;
		fCache = new LocalConfigurationValueCache(workItemServer);
		fNullValues = new HashMap<String, Object>();
		// A null locale falls back to the default localization context instead of failing.
		fLocalizationContext = locale != null ? LocalizationContext.createCustomContext(locale) : LocalizationContext.getDefault();
	}

	/**
	 * Each call creates a new converter, so the null-value memo and cache start empty. Reusing one
	 * instance across related conversions lets them share that state.
	 */
	public static UIItemConverter getInstance(IWorkItemServer workItemServer, IWorkflowInfo workflowInfo, Locale locale) {
		return new UIItemConverter(workItemServer, workflowInfo, locale);
	}
	
	/**
	 * Same as the three-argument form with no workflow info, so label providers are created with a
	 * null IWorkflowInfo.
	 */
	public static UIItemConverter getInstance(IWorkItemServer workItemServer, Locale locale) {
		return getInstance(workItemServer, (IWorkflowInfo)null, locale);
	}	
	
	/**
	 * Converts an array of items to an array of UIItemDTOs.
	 * 
	 * @param attribute attribute that items belong to
	 * @param items array of converter values or variables
	 * @param doSort whether or not to sort the resulting items
	 * @param absoluteIconURLs whether or not to return icon urls (for items that have icons!) as absolute URIs 
	 * @return array of UIItemDTOs
	 * @throws TeamRepositoryException
	 */
	public UIItemDTO[] convertToDTOs(IAttribute attribute, Object[] items, boolean doSort, boolean absoluteIconURLs) throws TeamRepositoryException {
		
		// The null check runs before attribute is read, so a null attribute goes unnoticed only
		// when items is also null.
		if (items == null)
			return NO_ITEM_DTOS;
		
		// Interval attributes skip doSort and absoluteIconURLs. The planned-for target attribute
		// gets the unsorted conversion with no work item context, and any other interval attribute
		// gets the label-sorted conversion over all items.
		if ("interval".equals(attribute.getAttributeType())){
			if (WorkItem.TARGET_PROPERTY.equals(attribute.getIdentifier())) {
				return convertPlannedForIterations(null, attribute.getProjectArea(), items);
			}
			return convertIterations(attribute.getProjectArea(), items, items.length);
		}

		IServerLabelProvider slp = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute, fWorkflowInfo, fLocalizationContext, fWorkItemServer);
		Object nullValue = getNullValue(attribute);
		
		Object[] toConvert = items;
		
		// Sorting a copy leaves the caller's array in its original order.
		if (doSort) {
			toConvert = new Object[items.length];
			System.arraycopy(items, 0, toConvert, 0, items.length);
			Arrays.sort(toConvert, AttributeComparatorFactory.createComparator(attribute, fWorkItemServer, fLocalizationContext));
		}
		
		List<UIItemDTO> result = new ArrayList<UIItemDTO>(toConvert.length);
		for (int i = 0; i < toConvert.length; i++){
			// Each element reuses the same label provider and cached null value, so these are
			// computed once per call rather than once per value.
			result.add(convertToDTO(slp, attribute, nullValue, toConvert[i], absoluteIconURLs));
		}
		return result.toArray(new UIItemDTO[result.size()]);
	}
			
	/**
	 * Returns the unassigned entry first, followed by the items in their input order, with no
	 * sorting. Variables become variable DTOs, and items that do not resolve to an iteration are
	 * dropped. The current iteration comes from the work item's category when there is one, and
	 * otherwise from the project area's default development line.
	 */
	public UIItemDTO[] convertPlannedForIterations(IWorkItem workItem, IProjectAreaHandle pa, Object[] items)
			throws TeamRepositoryException {
		IAttribute attribute = fWorkItemServer.findAttribute(pa, IWorkItem.TARGET_PROPERTY, null);
		IServerLabelProvider slp = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute, fWorkflowInfo, fLocalizationContext, fWorkItemServer);
		
		ItemHandleAwareHashSet<IIterationHandle> currentIterations = new ItemHandleAwareHashSet<IIterationHandle>();
		
		IDevelopmentLine developmentLine = null;
		// Chain used here: the category's default team area, then that team area's development
		// line in the project area hierarchy. If any link is missing, the default development line
		// below is used.
		if (workItem != null && workItem.getCategory() != null) {
			ICategory category = fAuditableServer.resolveAuditable(workItem.getCategory(), ICategory.FULL_PROFILE, null);
			IProjectArea area = fAuditableServer.resolveAuditable(pa, ItemProfile.PROJECT_AREA_FULL, null);
			ITeamAreaHierarchy hierarchy = area.getTeamAreaHierarchy();
			ITeamAreaHandle teamArea = category.getDefaultTeamArea();
			if (teamArea != null) {
				IDevelopmentLineHandle handle = hierarchy.getDevelopmentLine(teamArea);
				if (handle != null) {
					developmentLine = fAuditableServer.resolveAuditable(handle, ItemProfile.DEVELOPMENT_LINE_DEFAULT, null);
				}
			}
		}

		if (developmentLine == null) {
			developmentLine = fAuditableServer.findDefaultDevelopmentLine(pa, null);
		}

		if (developmentLine != null) {
			IIterationHandle current = developmentLine.getCurrentIteration();
			// The set holds at most one handle, the current iteration of the chosen development
			// line, and contains is later called with resolved iterations.
			currentIterations.add(current);
		}

		// One extra slot is reserved for the leading unassigned entry.
		List<UIItemDTO> result = new ArrayList<UIItemDTO>(items.length + 1);
		IterationDTO convertIteration = null;
		// convertIteration(null) builds the unassigned entry, which has an empty id, isNullValue
		// set to true and the label provider's text for null.
		convertIteration = convertIteration(null, slp);
		convertIteration.setInScope(true);
		convertIteration.setCurrent(false);
		result.add(convertIteration);
		for (Object item : items) {
			if (item instanceof IAttributeVariable) {
				result.add(convertVariableToDTO((IAttributeVariable) item));
			} else {
				IIteration iteration = getIteration(item);
				if (iteration != null) {
					boolean current = currentIterations.contains(iteration);
					convertIteration = convertIteration(iteration, slp);
					convertIteration.setInScope(true);
					convertIteration.setCurrent(current);
					result.add(convertIteration);
				}
			}
		}
		return result.toArray(new UIItemDTO[result.size()]);
	}
	
	
	/**
	 * Converts the first length items, so length must not exceed items.length. Only the project
	 * area's default development line decides which iteration is current. The result is sorted by
	 * label with null values first, gets an unassigned entry prepended if none was present, and
	 * has its duplicate labels qualified.
	 */
	public UIItemDTO[] convertIterations(IProjectAreaHandle pa, Object[] items, int length) throws TeamRepositoryException {
		IAttribute attribute = fWorkItemServer.findAttribute(pa, IWorkItem.TARGET_PROPERTY, null);
		IServerLabelProvider slp = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute, fWorkflowInfo, fLocalizationContext, fWorkItemServer);
		
		ItemHandleAwareHashSet<IIterationHandle> currentIterations = new ItemHandleAwareHashSet<IIterationHandle>();
		IDevelopmentLine developmentLine = fAuditableServer.findDefaultDevelopmentLine(pa, null);
		if (developmentLine != null) {
			IIterationHandle current = developmentLine.getCurrentIteration();
			currentIterations.add(current);
		}
		
		// sort the iterations by label
		boolean containsUnassigned = false;
		UIItemDTO[] iterationDTOs = new UIItemDTO[length];
		Map<String, IIteration> iterations = new HashMap<String, IIteration>();
		for (int i = 0; i < length; i++) {
			UIItemDTO dto;
			if (items[i] instanceof IAttributeVariable) {
				dto = convertVariableToDTO((IAttributeVariable) items[i]);
			} else {
				// Any item that is neither an iteration, a handle nor a variable, including null,
				// yields a null iteration, is flagged as unassigned and is converted into a
				// null-value DTO.
				IIteration iteration = getIteration(items[i]);
				if (iteration == null) {
					containsUnassigned = true;
				} else {
					// Keyed by the item UUID string, which is also the DTO id, so
					// qualifyIterationLabel can map a DTO back to its iteration. Iterations that
					// appear more than once collapse into one entry.
					iterations.put(iteration.getItemId().getUuidValue(), iteration);
				}
					
				boolean current = currentIterations.contains(iteration);
				IterationDTO iterationDTO = convertIteration(iteration, slp);
				iterationDTO.setInScope(true);
				iterationDTO.setCurrent(current);
				dto = iterationDTO;
			}
			iterationDTOs[i] = dto;
		}
		final Collator collator = fLocalizationContext.getCollator();
		// Null-value DTOs sort before all others, and the remaining DTOs, variables included, are
		// ordered by the locale collator on their labels.
		Arrays.sort(iterationDTOs, new Comparator<UIItemDTO>() {
			public int compare(UIItemDTO o1, UIItemDTO o2) {
				if (o1.isIsNullValue()) {
					return -1;
				} else if (o2.isIsNullValue()) {
					return 1;
				}
				return collator.compare(o1.getLabel(), o2.getLabel());
			}
		});
		
		// insert the 'Unassigned' item at the very beginning
		if (!containsUnassigned) {
			UIItemDTO[] finalIterations = new UIItemDTO[iterationDTOs.length + 1];
			System.arraycopy(iterationDTOs, 0, finalIterations, 1, iterationDTOs.length);
			IterationDTO dto = convertIteration(null, slp);
			finalIterations[0] = dto;
			dto.setInScope(true);
			dto.setCurrent(false);
			iterationDTOs = finalIterations;
		}

		// Because the array is sorted, equal labels sit next to each other. last keeps the first
		// DTO of a run until a match is found and is then set to null so it is qualified only
		// once, while lastLabel keeps the unqualified text. Example: labels U, A, A, A qualify
		// index 1 when index 2 matches, then index 2, then index 3.
		UIItemDTO last = iterationDTOs[0];
		String lastLabel = last.getLabel();
		for (int i = 1; i < iterationDTOs.length; i++) {
			UIItemDTO curr = iterationDTOs[i];
			if (lastLabel.equals(curr.getLabel())){
				if (last != null) {
					qualifyIterationLabel(last, iterations, slp);
					last = null;
				}
				qualifyIterationLabel(curr, iterations, slp);
			} else {
				last = curr;
				lastLabel = curr.getLabel();
			}
		}		
		
		return iterationDTOs;
	}
	
	/**
	 * Builds the qualifier by walking up the parent chain. Each parent's label is bound as the
	 * first argument of QUALIFIED_ITERATION, so the name grows with the outermost level first, and
	 * the development line label is bound last. Example: for "S1" under "R2" in line "Main", the
	 * qualifier is "R2", then bind(QUALIFIED_ITERATION, "Main", "R2"). The result is then passed
	 * with "S1" to ITERATION_LABEL.
	 */
	@SuppressWarnings("deprecation")
	private void qualifyIterationLabel(UIItemDTO itemDTO, Map<String, IIteration> iterations, IServerLabelProvider slp) throws TeamRepositoryException {
		// Variable DTOs are not IterationDTOs, so they keep their label unchanged.
		if (!(itemDTO instanceof IterationDTO))
			return;
		
		String qualifiedIterationName = null;

		IIteration iteration = iterations.get(itemDTO.getId());
		while (iteration.getParent() != null) {
			IIterationHandle parentHandle = iteration.getParent();
			// A parent is resolved once and stored in the shared map, so later duplicates under
			// the same parent find it without another server call.
			IIteration parent = iterations.get(parentHandle.getItemId().getUuidValue());
			if (parent == null) {
				parent = (IIteration) fAuditableServer.resolveAuditable(parentHandle, ItemProfile.ITERATION_DEFAULT, null);
				iterations.put(parentHandle.getItemId().getUuidValue(), parent);
			}
			if (qualifiedIterationName == null) {
				qualifiedIterationName = slp.getText(parent);
			} else {
				qualifiedIterationName = NLS.bind(Messages.getString("UIItemConverter.QUALIFIED_ITERATION"), slp.getText(parent), qualifiedIterationName);
			}
			iteration = parent;
		}
		// prepend development line label as well
		IDevelopmentLine devLine = fAuditableServer.resolveAuditable(iteration.getDevelopmentLine(), ItemProfile.DEVELOPMENT_LINE_DEFAULT, null);
		if (qualifiedIterationName == null) {
			qualifiedIterationName = slp.getText(devLine);
		} else {
			qualifiedIterationName = NLS.bind(Messages.getString("UIItemConverter.QUALIFIED_ITERATION"), 
					slp.getText(devLine), qualifiedIterationName);
		}
		
		itemDTO.setLabel(NLS.bind(Messages.getString("UIItemConverter.ITERATION_LABEL"),itemDTO. getLabel(), qualifiedIterationName));
	}
	
	
	/**
	 * Builds an IterationDTO for one iteration, or for the unassigned entry when ili is null.
	 */
	private IterationDTO convertIteration(IIteration ili, IServerLabelProvider slp){
		IterationDTO dto = RestFactory.eINSTANCE.createIterationDTO();
		String path = null;
		if (ili != null) {
			try {
				// A failed path lookup is swallowed: arguments stay null and the DTO is still
				// built.
				path = IterationsHelper.createIterationPath(ili, fAuditableServer, null);
			} catch (TeamRepositoryException e) {
				// path will be null
			}
		}
		dto.setArguments(path);
		// A null iteration produces an empty id and isNullValue set to true, and that is how every
		// caller represents the unassigned entry.
		dto.setId(ili != null ? ili.getItemId().getUuidValue() : "");
		dto.setLabel(slp.getText(ili));
		dto.setIconUrl(null);
		dto.setItemType("interval");
		dto.setIsNullValue(ili == null);
		dto.setIsArchived(ili != null && ili.isArchived());
		
		if (ili != null) {
			// Start and end dates are copied as Timestamps only when RestUtils.isNthClient(4) is
			// false. Missing dates stay null.
			if (!RestUtils.isNthClient(4)) {
				dto.setStartDate(ili.getStartDate() != null ? new Timestamp(ili.getStartDate().getTime()) : null);
				dto.setEndDate(ili.getEndDate() != null ? new Timestamp(ili.getEndDate().getTime()) : null);
			}
		}
		return dto;
	}

	/**
	 * Returns a resolved iteration unchanged and resolves a handle with the default iteration
	 * profile. Any other object, including null or a variable, yields null.
	 */
	private IIteration getIteration(Object object) throws TeamRepositoryException {
		IIteration iteration = null;
		if (object instanceof IIteration) {
			iteration = (IIteration) object;
		} else if (object instanceof IIterationHandle) {
			iteration = (IIteration) fAuditableServer.resolveAuditable((IIterationHandle) object, ItemProfile.ITERATION_DEFAULT, null);
		}
		return iteration;
	}

	/**
	 * Creates a new label provider for every call. For many values of one attribute, convertToDTOs
	 * reuses a single provider and null value instead.
	 */
	public UIItemDTO convertToDTO(IAttribute attribute, Object value, boolean absoluteIconURLs) throws TeamRepositoryException{
		IServerLabelProvider slp = AttributeServerLabelProviderFactory.createLabelProviderWithLocalizationContext(attribute, fWorkflowInfo, fLocalizationContext, fWorkItemServer);
		Object nullValue = getNullValue(attribute);
		return convertToDTO(slp, attribute, nullValue, value, absoluteIconURLs);
	}
	
	private UIItemDTO convertToDTO(IServerLabelProvider slp, IAttribute attribute, Object nullValue, Object value, boolean absoluteIconURLs) throws TeamRepositoryException{
		AttributeType attrType = AttributeTypes.getAttributeType(attribute.getAttributeType());
		if (value instanceof IAttributeVariable){
			return convertVariableToDTO((IAttributeVariable)value);
		} else {
			UIItemDTO item = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
			URL iconURL = slp.getImageUrl(value);
			String attrTypeIdentifier = attrType.getIdentifier();
			// An Identifier value uses its string form as the id. For enumeration and enumeration
			// list types, the matching literal is looked up only to copy its archived flag onto
			// the DTO.
			if (value instanceof Identifier) {
				item.setId(((Identifier)value).getStringIdentifier());
				if (AttributeTypes.isEnumerationAttributeType(attrTypeIdentifier) || AttributeTypes.isEnumerationListAttributeType(attrTypeIdentifier)) {
					// The peer is cast to WorkItemCommon to reach internalResolveEnumeration,
					// which needs the attribute's project area and type identifier.
					WorkItemCommon workitemCommon = (WorkItemCommon)fAuditableServer.getPeer(IWorkItemServer.class);
					IEnumeration<?> enumeration = workitemCommon.internalResolveEnumeration(attribute.getProjectArea(), attrTypeIdentifier, null);
					ILiteral literal = ((IEnumeration) enumeration).findEnumerationLiteral((Identifier)value, true);
					if (literal != null && literal instanceof ConfigurationItem) {
						item.setIsArchived(((ConfigurationItem)literal).isArchived());
					}
				}
			} else {
				// Other values use the attribute type's string conversion as the id, and a null
				// value gets an empty id.
				item.setId(value != null ? attrType.toString(value) : "");
			}
			item.setLabel(slp.getText(value));
			// absoluteIconURLs picks between the full URL string and only its path part, a
			// host-relative form.
			item.setIconUrl(iconURL != null ? (absoluteIconURLs ? iconURL.toString() : iconURL.getPath()) : null);
			item.setItemType(attrTypeIdentifier);

			// compute the hierarchical name for a category
			if ("category".equals(attrTypeIdentifier) && value != null) {
				try {
					ICategoryHandle category = (ICategoryHandle)value;
					String hierarchicalName = fWorkItemServer.resolveHierarchicalName(category, null);
					item.setArguments(hierarchicalName);
				} catch (TeamRepositoryException e) {
					// log the error but don't fail to convert the attribute value
					LogFactory.getLog("com.ibm.team.workitem.service").error("Error while resolving hierarchical name", e);
				}
			}
			
			// A DTO is flagged as the null value when its id equals the attribute type's string
			// for the cached null value. Collection null values, used by list attributes, are
			// skipped, so list DTOs are never flagged here.
			if (nullValue != null && !(nullValue instanceof Collection<?>)){
				String nullValueStr = attrType.toString(nullValue);
				if (item.getId().equals(nullValueStr))
					item.setIsNullValue(true);
			}
			
			return item;
		}
	}
	
	/**
	 * Static and free of instance state. The label wraps the display name in angle brackets, so X
	 * becomes "<X>", and name is set only when the variable has one.
	 */
	public static UIItemDTO convertVariableToDTO(IAttributeVariable<?> variable){
		UIItemDTO item = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		item.setId(variable.getId());
		item.setLabel(String.format("<%s>", variable.getDisplayName()));
		item.setItemType(TYPE_VARIABLE);
		item.setArguments(variable.getArguments());
		if(variable.getName()!= null)
			item.setName(variable.getName());
		return item;
	}
	
	/**
	 * Builds one DTO per action that workflowInfo lists for currentStateId, in the order returned.
	 * The id is the action identifier, the label is the action name and the icon comes from
	 * getRemoteURL.
	 */
	public UIItemDTO[] convertActionsToDTOs(IWorkflowInfo workflowInfo, Identifier<IState> currentStateId, boolean doSort, boolean absoluteIconURLs){
		Identifier[] actionIds = workflowInfo.getActionIds(currentStateId);
		ArrayList<UIItemDTO> res = new ArrayList<UIItemDTO>(actionIds.length);
		if (actionIds != null){
			for (int i = 0; i < actionIds.length; i++){
				UIItemDTO item = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
				item.setId(actionIds[i].getStringIdentifier());
				item.setLabel(workflowInfo.getActionName(actionIds[i]));
				item.setIconUrl(getRemoteURL(workflowInfo.getActionIconName(actionIds[i]), absoluteIconURLs));
				res.add(item);
			}
		}
		return res.toArray(new UIItemDTO[res.size()]);
	}
	
	/**
	 * Gets a work item summary DTO object.
	 *
	 * @param workItem the work item to summarize
	 * @param profile profile deciding which optional attributes are included
	 * @param absoluteIconURLs whether or not to return icon urls as absolute URIs
	 *
	 * @return WorkItemSummaryDTO
	 */
	public WorkItemSummaryDTO getSummaryDTOforWorkItem(IWorkItem workItem, ItemProfile profile, boolean absoluteIconURLs) throws TeamRepositoryException {
		
		WorkItemSummaryDTO workItemDto = RestFactory.eINSTANCE.createWorkItemSummaryDTO();

		// The location URI is the work item's named location under the repository URI of the
		// current request.
		workItemDto.setLocationUri(Location.namedLocation(workItem, fAuditableServer.getRequestRepositoryURI()).toString());

		// The creator and the owner are both resolved with the default contributor profile, so
		// each must resolve for the summary to be built.
		IContributor creator = fAuditableServer.resolveAuditable(workItem.getCreator(), ItemProfile.CONTRIBUTOR_DEFAULT, null);

		workItemDto.setCreatorItemId(creator.getItemId());
		workItemDto.setCreatorName(creator.getName());

		workItemDto.setId(workItem.getId());
		workItemDto.setModified(new Timestamp(workItem.modified().getTime()));

		IContributor owner = fAuditableServer.resolveAuditable(workItem.getOwner(), ItemProfile.CONTRIBUTOR_DEFAULT, null);
		workItemDto.setOwnerItemId(owner.getItemId());
		workItemDto.setOwnerName(owner.getName());

		// Priority and severity come from the configuration cache, and their name, value and icon
		// fields stay unset when the lookup returns null.
		IPriority priority = fCache.getPriority(workItem);
		if (priority != null) {
			workItemDto.setPriorityName(priority.getName());
			workItemDto.setPriorityValue(priority.getIdentifier2().getStringIdentifier());
			workItemDto.setPriorityIconURL(getRemoteURL(priority.getIconURL(), absoluteIconURLs));
		}

		ISeverity severity = fCache.getSeverity(workItem);
		if (severity != null) {
			workItemDto.setSeverityName(severity.getName());
			workItemDto.setSeverityValue(severity.getIdentifier2().getStringIdentifier());
			workItemDto.setSeverityIconURL(getRemoteURL(severity.getIconURL(), absoluteIconURLs));
		}

		// Without workflow info, resolution and state names fall back to the UNKNOWN_LITERAL
		// message and no icons are set. The raw identifiers are still copied, or left null when
		// absent.
		IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem,null);

		workItemDto.setResolution(workItem.getResolution2() == null ? null : workItem.getResolution2().getStringIdentifier());
		workItemDto.setResolutionName(workflowInfo != null ? workflowInfo.getResolutionName(workItem.getResolution2()) : Messages.getClientString("UIItemConverter.UNKNOWN_LITERAL"));

		URL resolutionIcon = workflowInfo != null ? workflowInfo.getResolutionIconName(workItem.getResolution2()) : null;
		if (resolutionIcon != null) {
			workItemDto.setResolutionIconURL(getRemoteURL(resolutionIcon, absoluteIconURLs));
		}

		workItemDto.setState(workItem.getState2() == null ? null : workItem.getState2().getStringIdentifier());
		workItemDto.setStateName(workflowInfo != null ? workflowInfo.getStateName(workItem.getState2()) : Messages.getClientString("UIItemConverter.UNKNOWN_LITERAL"));

		URL stateIcon = workflowInfo != null ? workflowInfo.getStateIconName(workItem.getState2()) : null;
		if (stateIcon != null) {
			workItemDto.setStateIconURL(getRemoteURL(stateIcon, absoluteIconURLs));
		}

		workItemDto.setSummary(workItem.getHTMLSummary().getXMLText());

		// The work item type also comes from the cache. Its display name, icon and identifier are
		// copied only when it resolves.
		if (fCache.getWorkItemType(workItem) != null) {
			workItemDto.setTypeName(fCache.getWorkItemType(workItem).getDisplayName());
			workItemDto.setTypeIconURL(getRemoteURL(fCache.getWorkItemType(workItem).getIconURL(), absoluteIconURLs));
			workItemDto.setType2(fCache.getWorkItemType(workItem).getIdentifier());
		}

		workItemDto.setWorkItemItemId(workItem.getItemId());

		// The profile decides the optional parts. Description and category are added when their
		// properties are listed, the category as its hierarchical name and only when set. Tags are
		// added only when RestUtils.isParameterSet accepts the work item's tag string.
		if (profile.contains(IWorkItem.DESCRIPTION_PROPERTY)) {
			workItemDto.setDescription(workItem.getHTMLDescription().getXMLText());
		}

		if (profile.contains(IWorkItem.CATEGORY_PROPERTY) && workItem.getCategory() != null) {
			String hierarchicalName = fWorkItemServer.resolveHierarchicalName(workItem.getCategory(), null);
			workItemDto.setCategoryItemId(workItem.getCategory().getItemId());
			workItemDto.setCategoryName(hierarchicalName);
		}

		if (profile.contains(IWorkItem.TAGS_PROPERTY) && RestUtils.isParameterSet(workItem.getTags())) {
			Collection<String> tags = workItem.getTags2();
			workItemDto.getTags().addAll(tags);
		}

		return workItemDto;
	}

	/**
	 * Maps a local resource URL to its URL under the request repository URI and returns it
	 * absolute or as a path. A null URL gives null, and malformed URLs or URIs are logged and also
	 * give null.
	 */
	private String getRemoteURL(URL url, boolean absoluteIconURLs) {
		try {
			URL res = url == null ? null : ResourceLocation.getRemoteResourceURL(url.toURI(), fAuditableServer.getRequestRepositoryURI());
			return res != null ? (absoluteIconURLs ? res.toString() : res.getPath()) : null;
		} catch (MalformedURLException e) {
			WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
		} catch (URISyntaxException e) {
			WorkItemServicePlugin.getDefault().log(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Computes each attribute type's null value at most once per instance. A
	 * TeamRepositoryException returns null without storing it, so a later call tries again.
	 */
	private Object getNullValue(IAttribute attribute){
		try{
			if (fNullValues.containsKey(attribute.getAttributeType())){
				return fNullValues.get(attribute.getAttributeType());
			}
			Object nullValue = attribute.getNullValue(fAuditableServer, null);
			fNullValues.put(attribute.getAttributeType(), nullValue);
			return nullValue;
		}catch (TeamRepositoryException e){
			return null;
		}
	}

	/**
	 * A work item attribute is delegated to the attribute-based conversion. Otherwise the DTO is
	 * chosen by the value's runtime type: contributors and team areas are resolved, and strings,
	 * numbers and booleans use toString as the id with no label. Any other non-null type returns
	 * null.
	 */
	public UIItemDTO convertToDTO(IQueryableAttribute queryable, Object value, boolean absoluteIconURLs) throws TeamRepositoryException {
				
		if (queryable instanceof QueryableWorkItemAttribute) {
			IAttribute attribute = ((QueryableWorkItemAttribute)queryable).getAttribute();
			return convertToDTO(attribute, value, absoluteIconURLs);
		}
									
		if (value instanceof IContributorHandle) {
			return convertContributorToUIItemDTO((IContributorHandle) value);
		}
		
		if (value instanceof ITeamAreaHandle) {
			return convertTeamAreaToDTO((ITeamAreaHandle) value);
		}
		
		UIItemDTO item = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();

		if (value instanceof String) {
			item.setId(value.toString());
			return item;
		}
		
		if (value instanceof Timestamp) {
			Timestamp timeStamp = (Timestamp) value;				
			// A Timestamp's id is its epoch milliseconds as a decimal string, for example 1000 ms
			// after the epoch becomes "1000".
			item.setId(Long.toString(timeStamp.getTime()));			
			return item;
		}
		
		if (value instanceof Number) {
			item.setId(value.toString());
			return item;
		}

		if (value instanceof Boolean) {
			item.setId(value.toString());
			return item;
		}
		
		// A null value gives an empty DTO that is flagged only as the null value.
		if (value == null) {				
			item.setIsNullValue(true);			
			return item;
		}

		return null;
	}
	
	/**
	 * Uses the passed localization context for the display name, not this converter's, and
	 * resolves the icon through getRemoteURL.
	 */
	public UIItemDTO convertApprovalStateToDTO(IApprovalState state, boolean absoluteIconURLs, LocalizationContext localizationContext) {
		UIItemDTO item = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		item.setId(state.getIdentifier());
		item.setLabel(state.getDisplayName(localizationContext));
		item.setIconUrl(getRemoteURL(state.getIconURL(), absoluteIconURLs));
		return item;
	}
	
	/**
	 * Same shape as the approval state conversion: identifier, display name in the given context,
	 * and remote icon URL.
	 */
	public UIItemDTO convertApprovalTypeToDTO(IApprovalType approvalType, boolean absoluteIconURLs, LocalizationContext localizationContext) {
		UIItemDTO item = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		item.setId(approvalType.getIdentifier());
		item.setLabel(approvalType.getDisplayName(localizationContext));
		item.setIconUrl(getRemoteURL(approvalType.getIconURL(), absoluteIconURLs));
		return item;
	}
	
	/**
	 * Resolves the contributor with the default profile and copies its item UUID, name, user id
	 * and email address.
	 */
	public ContributorDTO convertContributorToDTO(IContributorHandle contributorHandle) throws TeamRepositoryException {
		ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
		IContributor contributor = fAuditableServer.resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
		contributorDTO.setItemId(contributor.getItemId().getUuidValue());
		contributorDTO.setName(contributor.getName());
		contributorDTO.setUserId(contributor.getUserId());
		contributorDTO.setEmailAddress(contributor.getEmailAddress());
		return contributorDTO;
	}

	/**
	 * Builds a plain UIItemDTO whose id is the contributor's item UUID and whose label is the
	 * contributor's name.
	 */
	public UIItemDTO convertContributorToUIItemDTO(IContributorHandle contributorHandle) throws TeamRepositoryException {
		UIItemDTO projectArea = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		IContributor contributor = fAuditableServer.resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
		projectArea.setId(contributor.getItemId().getUuidValue());
		projectArea.setLabel(contributor.getName());
		return projectArea;
	}
	
	/**
	 * Resolves the team area with its default profile, then uses its item UUID as the id and its
	 * name as the label.
	 */
	public UIItemDTO convertTeamAreaToDTO(ITeamAreaHandle teamAreaHandle) throws TeamRepositoryException {
		UIItemDTO teamArea = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		ITeamArea ta = fAuditableServer.resolveAuditable(teamAreaHandle, ItemProfile.TEAM_AREA_DEFAULT, null);
		teamArea.setId(ta.getItemId().getUuidValue());
		teamArea.setLabel(ta.getName());
		return teamArea;
	}
	
	/**
	 * Resolves the project area with its default profile, then uses its item UUID as the id and
	 * its name as the label.
	 */
	public UIItemDTO convertProjectAreaToDTO(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		UIItemDTO projectArea = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
		IProjectArea pa = fAuditableServer.resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_DEFAULT, null);
		projectArea.setId(pa.getItemId().getUuidValue());
		projectArea.setLabel(pa.getName());
		return projectArea;
	}
}
