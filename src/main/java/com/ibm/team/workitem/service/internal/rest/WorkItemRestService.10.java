package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.web.rest.dto.AccessContextDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProcessAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProjectAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimeCodeDTO;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.Assert;

public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

	/**
	 * Applies the optional properties of a JSON category to the category. Blank or absent boolean
	 * and description values leave the current setting as it is; any text other than "true"
	 * (ignoring case) sets the flag to false.
	 */
	private void updateNewCategoryProperties(CategoriesManager manager, Category category, JSONObject properties) {
		String property = RestUtils.getString(properties, "isArchived"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setArchived(Boolean.valueOf(property.trim()));
		}
		property = RestUtils.getString(properties, "isFiltered"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setFiltered(Boolean.valueOf(property.trim()));
		}
		property = RestUtils.getString(properties, "isReadAccessEnabled"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setReadAccessEnabled(Boolean.valueOf(property.trim()));
		}
		property = RestUtils.getString(properties, "isDefault"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setDefaultCategory(Boolean.valueOf(property.trim()));
		}
		if ((property = RestUtils.getString(properties, "description")) != null && property.trim().length() > 0) { //$NON-NLS-1$
			category.setHTMLDescription(XMLString.createFromXMLText(property.trim()));
		}
		// Unlike the other properties, an absent or blank default team area clears the existing
		// one.
		property = RestUtils.getString(properties, "defaultTeamArea"); //$NON-NLS-1$
		if (property != null && property.trim().length() == 0) {
			property = null;
		}
		if (property == null) {
			category.setDefaultTeamArea(null);
		} else {
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, property.trim());
			ITeamArea teamArea = manager.getTeamArea(teamAreaHandle);
			// Each team area must resolve in the manager and belong to a development line;
			// otherwise the assertion fails and the category is not saved.
			Assert.isNotNull(teamArea);
			Assert.isNotNull(manager.getDevelopmentLine(teamAreaHandle));
			category.setDefaultTeamArea(teamArea);
		}
		Object associatedTeamAreaArray;
		// A value that is not a JSON array is ignored and leaves the current associations
		// unchanged; an empty array removes them all. Each array element must be a string or the
		// cast fails.
		if ((associatedTeamAreaArray = properties.get("associatedTeamAreas")) != null //$NON-NLS-1$
				&& associatedTeamAreaArray instanceof JSONArray) {
			// the given list replaces the current team area associations
			category.getTeamAreas().clear();
			for (int i = 0; i < ((JSONArray) associatedTeamAreaArray).size(); i++) {
				String teamAreaString = (String) ((JSONArray) associatedTeamAreaArray).get(i);
				if (teamAreaString != null && teamAreaString.trim().length() > 0) {
					ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) RestUtils.createItemHandle(ITeamArea.ITEM_TYPE,
							teamAreaString.trim());
					ITeamArea teamArea = manager.getTeamArea(teamAreaHandle);
					Assert.isNotNull(teamArea);
					Assert.isNotNull(manager.getDevelopmentLine(teamAreaHandle));
					category.getTeamAreas().add(teamArea);
				}
			}
		}
	}

	/**
	 * Creates and saves the new subcategories in the map, keyed by their category id path, so that
	 * every parent exists before its children are created.
	 */
	private void createNewWorkItemCategory(IProjectAreaHandle projectArea, CategoriesManager manager,
			HashMap<String, JSONObject> newCategoriesMap) throws TeamRepositoryException {
		HashMap<String, ICategory> categoriesForSavingMap = new HashMap<String, ICategory>();
		if (newCategoriesMap.keySet().size() > 0) {
			// categories are created by path depth, so a parent is saved before its children
			TreeMap<Integer, List<String>> sortedList = sortWorkItemCategoriesByPath(newCategoriesMap);
			for (Integer key : sortedList.keySet()) {
				for (String categoryId : sortedList.get(key)) {
					JSONObject category = newCategoriesMap.get(categoryId);
					String name = RestUtils.getString(category, "name"); //$NON-NLS-1$
					// The parent path is everything up to and including the slash before the last
					// "/name/" segment; e.g. "/A/B/" with name "B" gives index 2 and parent "/A/".
					// A top-level id like "/A/" matches at index 0 and is skipped, so only
					// subcategories are created here.
					int index = categoryId.lastIndexOf("/" + name + "/"); //$NON-NLS-1$ //$NON-NLS-2$
					if (index > 0) {
						String parentPath = categoryId.substring(0, index + 1);
						CategoryId parentId = CategoryId.createCategoryId(parentPath);
						ICategoryHandle parentHandle = null;
						// A parent created earlier in this call is not looked up by id, so it is
						// taken from the map; this relies on the depth ordering having saved it
						// first.
						if (categoriesForSavingMap.containsKey(parentPath)) {
							parentHandle = categoriesForSavingMap.get(parentPath);
						} else {
							parentHandle = ((WorkItemCommon) getWorkItemServer()).findCategoryById2(projectArea, parentId, null);
						}
						ICategory objCategory = ((WorkItemCommon) getWorkItemServer()).createSubcategory(parentHandle, name, null);
						updateNewCategoryProperties(manager, (Category) objCategory, category);
						((WorkItemCommon) getWorkItemServer()).saveCategory(objCategory, null);
						// Keyed by the full category id so that deeper entries can find this one
						// as their parent path.
						categoriesForSavingMap.put(categoryId, objCategory);
					}
				}
			}
		}
	}

	/**
	 * Groups the ids by path depth; the TreeMap iterates depths in ascending order, which gives
	 * the parent-before-child order used by the caller. Ids of equal depth keep no defined order.
	 */
	private TreeMap<Integer, List<String>> sortWorkItemCategoriesByPath(HashMap<String, JSONObject> newCategoriesMap)
			throws TeamRepositoryException {
		TreeMap<Integer, List<String>> categoriesSortedList = new TreeMap<Integer, List<String>>();
		Iterator<String> itr = newCategoriesMap.keySet().iterator();
		while (itr.hasNext()) {
			String categoryId = itr.next();
			String[] categoryPath = parseCategoryPath(categoryId);
			// An id with no path nodes, such as "" or "/", cannot be placed in the hierarchy, so
			// the whole request fails before anything is saved.
			if (categoryPath == null || categoryPath.length == 0) {
				throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MISSING_CATEGORIES_PATH")); //$NON-NLS-1$
			}
			if (categoriesSortedList.containsKey(categoryPath.length)) {
				categoriesSortedList.get(categoryPath.length).add(categoryId);
				continue;
			}
			List<String> indexes = new ArrayList<String>();
			indexes.add(categoryId);
			categoriesSortedList.put(categoryPath.length, indexes);
		}
		return categoriesSortedList;
	}

	/**
	 * Splits a slash-separated path into its nodes, e.g. "/A/B/" gives ["A", "B"]. A leading slash
	 * is ignored, and text after the last slash is dropped, so "/A/B" gives only ["A"].
	 * Consecutive slashes produce empty nodes.
	 */
	private String[] parseCategoryPath(String path) {
		List<String> categoryPathNodes = new ArrayList<String>();
		String currentNode = ""; //$NON-NLS-1$
		int pathLength = path.length();
		for (int i = 0; i < pathLength; i++) {
			if (path.charAt(i) != '/') {
				currentNode = currentNode + path.charAt(i);
			} else if (i > 0) {
				categoryPathNodes.add(currentNode);
				currentNode = ""; //$NON-NLS-1$
			}
		}
		return categoryPathNodes.toArray(new String[categoryPathNodes.size()]);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.team.workitem.common.internal.rest.IWorkItemRestService#getTimeCodes(com.ibm.team.workitem.common.internal.rest.IWorkItemRestService. ParmsGetTimeCodes)
	 */
	public TimeCodeDTO[] getTimeCodes(com.ibm.team.workitem.common.internal.rest.IWorkItemRestService.ParmsGetTimeCodes params)
			throws TeamRepositoryException {

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
		List<IWorkItemCommon.ITimeCode> timeCodes = getService(IWorkItemServer.class).getTimeCodes(projectAreaHandle);
		TimeCodeDTO[] result = new TimeCodeDTO[timeCodes.size()];
		for (int i = 0; i < result.length; i++) {
			IWorkItemCommon.ITimeCode timeCode = timeCodes.get(i);
			TimeCodeDTO timeCodeDTO = RestFactory.eINSTANCE.createTimeCodeDTO();
			timeCodeDTO.setTimeCodeId(timeCode.getTimeCodeId());
			timeCodeDTO.setTimeCodeLabel(timeCode.getTimeCodeLabel());
			result[i] = timeCodeDTO;
		}
		return result;
	}

	/**
	 * Get list of all available project areas.
	 */
	public ProjectAreaDTO[] getAllProjectAreas(
			com.ibm.team.workitem.common.internal.rest.IWorkItemRestService.ParmsGetAllProjectAreas parms) throws TeamRepositoryException {

		String filter = parms.nameFilter;
		// An empty filter is treated the same as no filter.
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		
		Boolean archived = null;
		// If both flags are set, hiding archived projects takes precedence.
		if (parms.hideArchivedProjects) {
			archived = Boolean.FALSE;
		} else if (parms.onlyArchivedProjects) {
			archived = Boolean.TRUE;
		}
		List<IProjectArea> projectAreas = getProjectAreas(filter, archived, null);

		List<ProjectAreaDTO> projectAreaDTOs = new LinkedList<ProjectAreaDTO>();
		for (IProjectArea curProject : projectAreas) {
			// The query already filters on the archived flag; this repeats that check against the
			// resolved items.
			if (parms.hideArchivedProjects && curProject.isArchived()) {
				continue; // for getAllProjectAreas it also excludes all archived ones
			} else if (parms.onlyArchivedProjects && !curProject.isArchived()) {
				continue; // only show archived ones
			}
			
			projectAreaDTOs.add(projectAreaToDTO(curProject, false));
		}
		return projectAreaDTOs.toArray(new ProjectAreaDTO[projectAreaDTOs.size()]);
	}
	
	public boolean getIsAutoLinkArchivingEnabled() throws TeamRepositoryException {	
		IWorkItemHistoryService workItemHistoryService = getService(IWorkItemHistoryService.class);
		return workItemHistoryService.isAutoLinkArchivingEnabled();
	}

	/**
	 * Create a Project Area DTO representation.
	 *
	 * @param projectArea
	 */
	private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail) throws TeamRepositoryException {
		ProjectAreaDTO projectAreaDTO = RestFactory.eINSTANCE.createProjectAreaDTO();
		projectAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
		projectAreaDTO.setStateId(projectArea.getStateId().getUuidValue());
		projectAreaDTO.setArchived(projectArea.isArchived());
		projectAreaDTO.setName(projectArea.getName());
		IDescription projectAreaDescription = (IDescription) projectArea.getDescription();
		if (projectAreaDescription != null) {
			projectAreaDTO.setSummary(projectAreaDescription.getSummary());
		} else {
			projectAreaDTO.setSummary("");
		}

		return projectAreaDTO;
	}

	private List<IProjectArea> getProjectAreas(String nameFilter, Boolean archived, Integer limit)
			throws TeamRepositoryException{
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		if (limit != null){
			query.setResultLimit(limit);
		}
		// Only initialized project areas are returned. The predicate is never null here, so the
		// filter is always applied.
		IPredicate predicate = model.isInitialized()._isTrue();
		Object[] parameters = IServerQueryService.EMPTY_PARAMETERS;
		if (nameFilter != null) {
			// The filter is passed to a case-insensitive LIKE, so any wildcard characters must
			// already be in the value supplied by the caller.
			predicate = predicate._and(model.name()._ignoreCaseLike(query.newStringArg()));
			parameters = new Object[] { nameFilter };
		}
		if (archived != null) {
			predicate = predicate._and(model.archived()._eq(archived));
		}
		if (predicate != null) {
			query.filter(predicate);
		}

		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().getItemQueryIterator(query, parameters, null, null).toList(null);
		// Resolution is permission-aware, so project areas that the caller cannot read may be
		// missing from the result.
		return getAuditableServer().resolveAuditablesPermissionAware(projectAreaHandles, ItemProfile.PROJECT_AREA_FULL, null);
	}

	public ProcessAreaDTO[] getProcessAreaHierarchies(ParmsGetProcessAreaHierarchy params)
			throws TeamRepositoryException {
		List<IProjectArea> projectAreas;
		if (params.projectAreaItemId != null) {
			// only checked one specific project area
			projectAreas = new ArrayList<IProjectArea>();

			IWorkItemServer wiServer = getService(IWorkItemServer.class);
			IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
			projectAreas.add((IProjectArea) wiServer.getAuditableCommon().resolveAuditable(
					projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null));	
		} else {
			// get all unarchived project areas
			projectAreas = getProjectAreas(null, false, null);
		}
		ArrayList<ProcessAreaDTO> result = new ArrayList<ProcessAreaDTO>();
		for (IProjectArea projectArea : projectAreas) {
			ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
			ProcessAreaDTO current = RestFactory.eINSTANCE.createProcessAreaDTO();
			current.setItemId(projectArea.getItemId().getUuidValue());
			current.setName(projectArea.getName());
			populateChildren(current, hierarchy.getRoots(), hierarchy);
			result.add(current);
		}
		return result.toArray(new ProcessAreaDTO[result.size()]);
	}

	/**
	 * Adds each non-archived team area under the given DTO, recursing through the hierarchy. The
	 * children of an archived area are skipped along with it.
	 */
	private void populateChildren(ProcessAreaDTO dto, Set<ITeamAreaHandle> roots, ITeamAreaHierarchy hierarchy)
			throws TeamRepositoryException {
		if (roots.isEmpty())
			return;
		List<ITeamAreaHandle> teamAreaHandles = new ArrayList<ITeamAreaHandle>(roots);
		List<IProcessArea> teamAreas = getAuditableServer().resolveAuditables(teamAreaHandles,
					ItemProfile.PROCESS_AREA_SMALL, null);
		for (IProcessArea processArea : teamAreas) {
			ProcessAreaDTO current = RestFactory.eINSTANCE.createProcessAreaDTO();
			if (processArea.isArchived()) {
				// Do not include archived process areas in the results
				continue;
			}
			current.setItemId(processArea.getItemId().getUuidValue());
			current.setName(processArea.getName());
			// The resolved process area is cast to the handle type to look it up in the hierarchy.
			IDevelopmentLineHandle developmentLine = hierarchy.getDevelopmentLine((ITeamAreaHandle) processArea);
			if (developmentLine != null) {
				current.setDevelopmentLineId(developmentLine.getItemId().getUuidValue());
			}
			populateChildren(current, hierarchy.getChildren((ITeamAreaHandle) processArea), hierarchy);
			dto.getChildren().add(current);
		}
	}

	//there two ways to call the function
	//first is to pass the filter name, this is used for query
	//second is to pass the context id, this is using for find the context name
	public AccessContextDTO[] getAccessContexts(ParamsGetAccessContexts params) throws TeamRepositoryException {
		// workflow:
		// - Collect the access groups and other project areas matching the filter
		// - Add Public if it matches the filter
		// - If the work item's category has read access enabled then use its process area as the default selection,
		//   otherwise the current project area
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
		DTOConverter converter = getService(IDTOConversionService.class).createConverter(false);
		// A context id request returns just that single context and ignores the filter and the
		// defaults.
		if (params.contextId != null) {
			UUID contextId = UUID.valueOf(params.contextId);
			Object accessContext = getAuditableServer().resolveAccessContext(contextId, null);
			return new AccessContextDTO[]{converter.convertAccessContext(accessContext)};
		}
		String nameFilter = params.nameFilter;
		ArrayList<AccessContextDTO> result = new ArrayList<AccessContextDTO>();
		IAuditableCommon auditableCommon = getAuditableServer();
		// nameFilter must not be null on this path. An empty filter yields an empty search string
		// for the access groups, while the project area search below becomes "%" and matches every
		// name.
		String searchString = nameFilter.length() > 0 ? nameFilter + '*' : ""; //$NON-NLS-1$
		// Results are capped at 100 access groups and at 100 project areas.
		for (IAccessGroup accessGroup : auditableCommon.getAccessGroups(searchString, 100, null)) {
			result.add(converter.convertAccessContext(accessGroup));
		}
		// current project areas
		String projectSearchString = nameFilter + '%'; //$NON-NLS-1$
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.name()._ignoreCaseLike(query.newStringArg())._and(model.archived()._isFalse());
		query.filter(predicate);
		query.setResultLimit(100);
		QueryIterator<IProjectAreaHandle> queryIterator = auditableCommon.getItemQueryIterator(query, new Object[]{projectSearchString}, null, null);
		List<IProjectArea> projectAreas = auditableCommon.resolveAuditables(queryIterator.toList(null), ItemProfile.PROJECT_AREA_DEFAULT, null);
		for (IProjectArea pa : projectAreas) {
			// The current project area is left out here so that it is added only once, as the
			// default entry below.
			if (!pa.getItemId().equals(projectAreaHandle.getItemId())) {
				result.add(converter.convertAccessContext(pa));
			}
		}
		// Public
		if ("public".startsWith(nameFilter.toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			result.add(converter.convertAccessContext(IContext.PUBLIC));
		}
		// Find a suggested default value
		IProcessAreaHandle defaultContext = projectAreaHandle;
		if (params.workItemItemId != null) {
			IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, params.workItemItemId);
			// check work items category to see if its read access enabled
			ItemProfile<IWorkItem> profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] {IWorkItem.CATEGORY_PROPERTY,
					IWorkItem.CONTEXT_ID_PROPERTY});
			IWorkItem workItem = auditableCommon.resolveAuditable(workItemHandle, profile, null);
			// Assumes that the work item has a category; the read-access flag of that category
			// decides the default context.
			ICategory category = auditableCommon.resolveAuditable(workItem.getCategory(), ICategory.DEFAULT_PROFILE, null);
			if (category.isReadAccessEnabled()) {
				IProcessAreaHandle processAreaHandle = getWorkItemServer().findProcessArea(workItemHandle, null);
				if (processAreaHandle != null) {
					defaultContext = processAreaHandle;
				}
			}
		}
		// fetch the default context name
		// add it in the list if it starts with the filter
		IProcessArea processArea = (IProcessArea) auditableCommon.resolveAuditable(defaultContext, ItemProfile.PROCESS_AREA_DEFAULT, null);
		// The default context is added only when its name starts with the filter, ignoring case.
		// This uses the default locale, whereas the Public check uses Locale.ROOT.
		if (processArea.getName().toLowerCase().startsWith(nameFilter.toLowerCase())) {
			AccessContextDTO accessContext = converter.convertAccessContext(processArea);
			accessContext.setIsDefault(true);
			result.add(accessContext);
		}
		AccessContextDTO[] contexts = result.toArray(new AccessContextDTO[result.size()]);
		// Sorted by name with a case-sensitive comparison, so upper-case names come before
		// lower-case ones.
		Arrays.sort(contexts, new Comparator<AccessContextDTO>() {
			public int compare(AccessContextDTO o1, AccessContextDTO o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return contexts;
	}

	public LinkDTO getConfigurationUriForWorkItemByLinkType(ParamsGetPLEConfig params) throws TeamRepositoryException {
		LinkDTO linkDTO = RestFactory.eINSTANCE.createLinkDTO();
		IWorkItemServer workItemServer = getService(IWorkItemServer.class);
		String uri = workItemServer.getConfigurationManagementUriByLinkType(params.projectAreaItemId, params.itemHandle, params.linkTypeId);
		linkDTO.setUrl(uri);
		return linkDTO;
	}

	@Override
	protected void activate() {
		super.activate();
		// The cache manager is initialized with this service when the service is activated, before
		// getDynaCacheToken can use its instance.
		DynaCacheManager.initializeInstance(this);
	}


	public boolean getHasOSLCLinkTypeMappings(ParamsHasOSLCLinkTypeMappings params) throws TeamRepositoryException {
	    return getWorkItemServer().hasOSLCLinkTypeMappings(RestUtils.getProjectArea(params.projectAreaItemId));
	}

	private IServerQueryService getQueryService() {
		return (IServerQueryService )getService(IServerQueryService.class);
	}

	private IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	public String getDynaCacheToken(ParamsGetDynaCacheToken params) throws TeamRepositoryException {
		String projectAreaItemId = params.projectAreaItemId;
		if (projectAreaItemId != null) {
			// The project area id is turned into a team area handle and resolved with the full
			// team area profile.
			ITeamAreaHandle handle = (ITeamAreaHandle) RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, projectAreaItemId);
		    if (handle != null) {
				IProcessArea processArea = getAuditableServer().resolveAuditable(handle, ItemProfile.createFullProfile(ITeamArea.ITEM_TYPE), null);
		        return DynaCacheManager.getInstance().getCacheToken(processArea, getAuthenticatedContributor());
		    }
		}
	    // No token is returned when no id is given.
	    return null;
	}

	public void postDynaCacheInvalidateEntries(ParmsPostDynaCacheInvalidateEntries params) {
	}

}
