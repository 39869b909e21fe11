package com.ibm.team.workitem.service.internal.rest;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.CategoryTreeNode;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.web.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WikiDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTeamAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTimeLineDTO;
import com.ibm.team.workitem.common.internal.wiki.transformer.AuditableCommonVariableResolver;
import com.ibm.team.workitem.common.internal.wiki.transformer.DefaultReferenceDetector;
import com.ibm.team.workitem.common.internal.wiki.transformer.Transformer;
import com.ibm.team.workitem.common.internal.wiki.transformer.WorkItemAttachmentReferenceTransformer;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;

/**
 * REST service for work items: categories, team areas, timelines, work item deletion,
 * wiki transformation and iterations.
 */
public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

    /**
     * Creates new categories and updates existing ones from a JSON array in parms.categories; each
     * element needs non-blank "name" and "categoryId" and may carry "itemId" to mark it as
     * existing.
     */
    public void postWorkItemCategories(ParmsPostWorkItemCategories parms) throws TeamRepositoryException {
        try {
            IWorkItemServer wiServer = (IWorkItemServer)this.getService(IWorkItemServer.class);
            IProjectAreaHandle projectArea = RestUtils.getProjectArea(parms.projectAreaItemId);
            // An unknown project area ends the request silently without validating or saving
            // anything.
            if (projectArea == null) {
                return;
            }
            CategoriesManager manager = CategoriesManager.createInstance(wiServer.getAuditableCommon(), projectArea, null);
            JSONArray categories = (JSONArray)JSONArray.parse(new StringReader(parms.categories));
            HashMap<String, JSONObject> newCategoriesMap = new HashMap<String, JSONObject>();
            HashMap<String, JSONObject> oldCategoriesMap = new HashMap<String, JSONObject>();
            HashMap<String, CategoryTreeNode> oldCategoriesNodeMap = new HashMap<String, CategoryTreeNode>();
            for (int i = 0; i < categories.size(); i++) {
                JSONObject category = (JSONObject)categories.get(i);
                String name = RestUtils.getString(category, "name");
                String itemId = RestUtils.getString(category, "itemId");
                String categoryId = RestUtils.getString(category, "categoryId");
                // A blank name or categoryId aborts the whole request before anything is saved,
                // even if earlier entries were valid.
                if (name == null || name.trim().length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MISSING_CATEGORIES_NAME"));
                }
                if (categoryId == null || categoryId.trim().length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MISSING_CATEGORIES_PATH"));
                }
                CategoryTreeNode findNode = null;
                if (itemId != null && itemId.trim().length() > 0) {
                    try {
                        ICategoryHandle categoryHandle = (ICategoryHandle)RestUtils.createItemHandle(ICategory.ITEM_TYPE, itemId);
                        findNode = manager.findNode(categoryHandle);
                    } catch (Exception e) {
                        findNode = null;
                    }
                }
                // A category counts as existing only if its itemId resolves to a node in the
                // manager; a missing, blank or unresolvable itemId (any exception from handle
                // creation or lookup) makes it new. When several entries share a categoryId, only
                // the first one is kept in either map.
                if (findNode != null && !oldCategoriesMap.containsKey(categoryId)) {
                    oldCategoriesMap.put(categoryId, category);
                    if (!oldCategoriesNodeMap.containsKey(categoryId)) {
                        oldCategoriesNodeMap.put(categoryId, findNode);
                    }
                } else {
                    if (!newCategoriesMap.containsKey(categoryId)) {
                        newCategoriesMap.put(categoryId, category);
                    }
                }
            }
            // Existing categories are updated in the order of sortWorkItemCategoriesByPath, keyed
            // by an Integer, so that a node is moved or renamed after the nodes its new path
            // depends on; the manager is saved after every single update.
            if (oldCategoriesMap.keySet().size() > 0) {
                TreeMap<Integer, List<String>> sortedList = sortWorkItemCategoriesByPath(oldCategoriesMap);
                for (Integer key : sortedList.keySet()) {
                    for (String categoryId : sortedList.get(key)) {
                        // Skips ids lost between the maps, so a sorted id with no resolved node is
                        // never updated.
                        if (!oldCategoriesNodeMap.containsKey(categoryId)
                                || !oldCategoriesMap.containsKey(categoryId)) {
                            continue;
                        }
                        // existing category, update its properties
                        updateCategoryProperties(oldCategoriesNodeMap.get(categoryId), projectArea, oldCategoriesMap.get(categoryId));
                        manager.save(null);
                    }
                }
            }
            // New categories are created only after all existing ones are updated and saved, so
            // their parent paths can refer to already moved or renamed categories.
            if (newCategoriesMap.keySet().size() > 0) {
                createNewWorkItemCategory(projectArea, manager, newCategoriesMap);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        } catch (NumberFormatException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Returns the project area first, followed by every team area in the hierarchy; entries that
     * are not ITeamAreaHandle are skipped.
     */
    public WorkItemTeamAreaDTO[] getWorkItemTeamAreas(ParmsGetWorkItemTeamAreas params) throws TeamRepositoryException {
        final IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
        IProjectArea objProjectArea = (IProjectArea) wiServer.getAuditableCommon()
                .resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null);
        ITeamAreaHierarchy objTeamAreaHierarchy = objProjectArea.getTeamAreaHierarchy();

        List teamAreaHandleList = objTeamAreaHierarchy.getTeamAreas();

        final List<WorkItemTeamAreaDTO> dtos = new ArrayList<WorkItemTeamAreaDTO>();

        //The project area is listed first; team areas without a parent team area
        //get the project area as their parent
        WorkItemTeamAreaDTO defaultTeamAreaDTO = RestFactory.eINSTANCE.createWorkItemTeamAreaDTO();
        defaultTeamAreaDTO.setName( objProjectArea.getName());
        defaultTeamAreaDTO.setItemId(objProjectArea.getItemId().getUuidValue());
        // Empty strings, not null, mark the project area as having no parent and no timeline.
        defaultTeamAreaDTO.setParentItemId("");
        defaultTeamAreaDTO.setTimelineId("");
        dtos.add(defaultTeamAreaDTO);

        for (Object areaHandle : teamAreaHandleList) {
            if (areaHandle instanceof ITeamAreaHandle) {
                WorkItemTeamAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createWorkItemTeamAreaDTO();
                ITeamAreaHandle objHandle = (ITeamAreaHandle) areaHandle;
                ITeamArea objTeamArea = (ITeamArea) wiServer.getAuditableCommon()
                        .resolveAuditable(objHandle, ItemProfile.TEAM_AREA_DEFAULT, null);
                teamAreaDTO.setItemId(objTeamArea.getItemId().getUuidValue());
                teamAreaDTO.setName(objTeamArea.getName());

                IDevelopmentLineHandle timeLineHandle = objTeamAreaHierarchy
                        .getDevelopmentLine(objHandle);
                if (timeLineHandle != null) {
                    IDevelopmentLine objTimeLine = (IDevelopmentLine) wiServer
                            .getAuditableCommon().resolveAuditable(timeLineHandle,
                                    ItemProfile.DEVELOPMENT_LINE_DEFAULT, null);
                    teamAreaDTO.setTimelineId(objTimeLine.getItemId().getUuidValue());
                } else {
                    teamAreaDTO.setTimelineId("");
                }

                teamAreaDTO.setIsArchived(objTeamArea.isArchived());

                ITeamAreaHandle parentHandle = objTeamAreaHierarchy.getParent(objHandle);
                if (parentHandle != null) {
                    final ITeamArea objParentTeamArea = (ITeamArea) wiServer.getAuditableCommon()
                            .resolveAuditable(parentHandle, ItemProfile.TEAM_AREA_DEFAULT, null);

                    teamAreaDTO.setParentItemId(objParentTeamArea.getItemId().getUuidValue());
                } else {
                    // Top-level team areas point to the project area's item id, so the client can
                    // build one tree rooted at the first entry.
                    teamAreaDTO.setParentItemId( objProjectArea.getItemId().getUuidValue());

                }
                dtos.add(teamAreaDTO);
            }
        }

        return dtos.toArray(new WorkItemTeamAreaDTO[dtos.size()]);
    }

    /**
     * Lists only unarchived timelines; exactly the project development line, matched by UUID, is
     * flagged as default.
     */
    public WorkItemTimeLineDTO[] getWorkItemTimeLines(ParmsGetWorkItemTimelines params)
            throws TeamRepositoryException {
        final IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
        IProjectArea objProjectArea = (IProjectArea) wiServer.getAuditableCommon()
                .resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null);
        IDevelopmentLineHandle[] timeLineHandleArray = objProjectArea.getDevelopmentLines();

        final List<WorkItemTimeLineDTO> dtos = new ArrayList<WorkItemTimeLineDTO>();

        final ItemProfile<IAuditable> fullProfile = ItemProfile
                .createFullProfile(IDevelopmentLine.ITEM_TYPE);
        IDevelopmentLineHandle projectDevelopmentLine = objProjectArea
                .getProjectDevelopmentLine();
        for (IDevelopmentLineHandle timeLineHandle : timeLineHandleArray) {
            IDevelopmentLine objTimeLine = (IDevelopmentLine) wiServer.getAuditableCommon()
                    .resolveAuditable(timeLineHandle, fullProfile, null);
            if(!objTimeLine.isArchived()){
                WorkItemTimeLineDTO dtoTimeLine = RestFactory.eINSTANCE.createWorkItemTimeLineDTO();
                dtoTimeLine.setItemId(objTimeLine.getItemId().getUuidValue());
                dtoTimeLine.setName(objTimeLine.getName());
                dtos.add(dtoTimeLine);
                if (projectDevelopmentLine != null && projectDevelopmentLine.getItemId().getUuidValue().equals(timeLineHandle.getItemId().getUuidValue())) {
                    dtoTimeLine.setIsDefault(true);
                } else {
                    dtoTimeLine.setIsDefault(false);
                }
            }         
        }
         
        return dtos.toArray(new WorkItemTimeLineDTO[dtos.size()]);

    }

    /**
     * Returns an empty array for null parms, a null or empty id list, or ids that are all null or
     * empty; otherwise one report per status returned by deleteWorkItems, in that order.
     */
    public OperationReportDTO[] postDeleteWorkItems(ParmsPostDeleteWorkItems parms) throws TeamRepositoryException {
        OperationReportDTO result[] = new OperationReportDTO[0];
        if ((parms != null) && (parms.workItemIds != null) && (parms.workItemIds.length != 0)) {
            List<IWorkItemHandle> itemsToDelete = new ArrayList<IWorkItemHandle>();
            for (String curId : parms.workItemIds) {
                if (curId != null && curId.length() > 0) {
                    IWorkItemHandle curItem = (IWorkItemHandle)RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, curId);
                    itemsToDelete.add(curItem);
                }
            }
            if (!itemsToDelete.isEmpty()) {
                IWorkItemServer itemServer = (IWorkItemServer)getService(IWorkItemServer.class);
                List<IStatus> status = itemServer.deleteWorkItems(itemsToDelete);
                result = new OperationReportDTO[status.size()];
                for (int idx = 0; idx < status.size(); idx++) {
                    IStatus cur = status.get(idx);
                    result[idx] = createEmptyOperationReport();
                    result[idx].setSeverity(cur.getSeverity());
                    result[idx].setMessage(cur.getMessage());
                    result[idx].setOperationName(Messages.getClientString("WorkItemRestService.DELETE_OPERATION"));
                }
            }
        }
        return result;
    }

    public WikiDTO postWikiSource(final ParamsPostWikiSource params) throws TeamRepositoryException {
        // A missing source is treated as empty text so the transformer and the echoed wiki text
        // never see null.
        final String wikiSource = params.wikiSource == null ? "" : params.wikiSource; //$NON-NLS-1$
        final String wikiView = transformWikiSource(wikiSource);

        final WikiDTO result = RestFactory.eINSTANCE.createWikiDTO();
        result.setHtmlText(wikiView);
        result.setWikiText(wikiSource);

        return result;
    }

    /**
     * Renders wiki markup to HTML with SAFE_OPTIONS; item links are detected relative to the
     * repository URL of the current request.
     */
    private String transformWikiSource(final String wikiSource) throws TeamRepositoryException {

        final Transformer transformer = new Transformer();
        final DefaultReferenceDetector linkDetector = new DefaultReferenceDetector(URI
                .create(getRequestRepositoryURL()), null, true);
        transformer.setItemReferenceDetector(linkDetector);
        transformer.setReferenceTransformer(new WorkItemAttachmentReferenceTransformer(
                (IAuditableCommon) getService(IAuditableServer.class)));
        transformer.setVariableResolver(new AuditableCommonVariableResolver(
                (IAuditableCommon) getService(IAuditableServer.class)));
        return transformer.transform(wikiSource, Transformer.SAFE_OPTIONS);
    }

    public UIItemDTO[] getIterations(ParmsGetIterations params) throws TeamRepositoryException {
        final IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
        final boolean includeArchived = RestUtils.isTrue(params.includeArchived);
        List<IIteration> iterations;
        // requireDeliverable selects findIterations, otherwise findAllIterations; both honour
        // includeArchived.
        if (RestUtils.isTrue(params.requireDeliverable)) {
            iterations = IterationsHelper.findIterations(getAuditableServer(), projectAreaHandle, ItemProfile.ITERATION_DEFAULT, includeArchived, null);
        } else {
            iterations = IterationsHelper.findAllIterations(getAuditableServer(), projectAreaHandle, ItemProfile.ITERATION_DEFAULT, includeArchived, null);
        }
        UIItemConverter converter = createUIItemConverter(null);
        return converter.convertIterations(projectAreaHandle, iterations.toArray(), iterations.size());
    }

    /**
     * Applies only the properties present and non-blank in the JSON, and only when they differ
     * from the node; description is the exception and is always compared, a missing one counting
     * as empty.
     */
    private void updateCategoryProperties(CategoryTreeNode treeNode, IProjectAreaHandle projectArea, JSONObject properties) throws TeamRepositoryException {
        CategoryTreeNode findNewParentNode;
        boolean isArchived, isFiltered, isReadAccessEnabled, isDefault;
        String property = RestUtils.getString(properties, "categoryId");
        if (property != null && property.trim().length() > 0) {
            if (!treeNode.getCategoryId().getInternalRepresentation().equals(property.trim())) {
                // The root category may not move; changing its categoryId throws.
                if (!treeNode.getManager().getRoot().getCategoryId().getInternalRepresentation().equals(treeNode.getCategoryId().getInternalRepresentation())) {
                    //move to new parent
                    property = property.trim();
                    String name = RestUtils.getString(properties, "name");
                    // The parent path is everything before the last "/name/", keeping the trailing
                    // slash; e.g. "/A/B/C/" with name "C" gives index 4 and parent "/A/B/". If the
                    // name does not appear, or sits at index 0, or the parent is not found, the
                    // node is silently left in place.
                    int index = property.lastIndexOf(new StringBuilder("/").append(name).append("/").toString());
                    if (index > 0) {
                        String parentPath = property.substring(0, index + 1);
                        CategoryId parentId = CategoryId.createCategoryId(parentPath);
                        ICategoryHandle parentHandle = null;
                        parentHandle = ((WorkItemCommon)getWorkItemServer()).findCategoryById2(projectArea, parentId, null);
                        if (parentHandle != null) {
                            findNewParentNode = treeNode.getManager().findNode(parentHandle);
                            treeNode.moveTo(findNewParentNode);
                        }
                    }
                } else {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MODIFY_ROOT_CATEGORY_CATEGORYID"));
                }
            }

        }
        property = RestUtils.getString(properties, "isArchived");
        if (property != null && property.trim().length() > 0) {
            // Boolean.valueOf reads any text other than "true" (case-insensitive) as false, so
            // e.g. "yes" archives off.
            isArchived = Boolean.valueOf(property.trim());
            if (((treeNode.isArchived() ^ isArchived)) == true) {
                treeNode.archiveTree(isArchived);
            }
        }
        property = RestUtils.getString(properties, "isFiltered");
        if (property != null && property.trim().length() > 0) {
            isFiltered = Boolean.valueOf(property.trim());
            if (treeNode.isFiltered() ^ isFiltered) {
                treeNode.filterTree(isFiltered);
            }
        }
        property = RestUtils.getString(properties, "isReadAccessEnabled");
        if (property != null && property.trim().length() > 0) {
            isReadAccessEnabled = Boolean.valueOf(property.trim());
            if (treeNode.isReadAccessEnabled() ^ isReadAccessEnabled) {
                treeNode.readAccessTree(isReadAccessEnabled);
            }
        }

        property = RestUtils.getString(properties, "isDefault");
        if (property != null && property.trim().length() > 0) {
            isDefault = Boolean.valueOf(property.trim());
            if (treeNode.isDefault() ^ isDefault) {
                treeNode.setDefaultCategory(isDefault);
            }
        }

        property = RestUtils.getString(properties, "name");
        if (property != null && property.trim().length() > 0) {
            // Names differing only in case or surrounding spaces are not renamed.
            if (!treeNode.getName().trim().toUpperCase().equals(property.trim().toUpperCase())) {
                if (treeNode.getManager().getRoot().getCategoryId().getInternalRepresentation()
                        .equals(treeNode.getCategoryId().getInternalRepresentation()) == false) {
                    treeNode.renameTo(property.trim());
                } else {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MODIFY_ROOT_CATEGORY_NAME"));
                }
            }
        }
        property = (RestUtils.getString(properties, "description") == null) ? "" : RestUtils.getString(properties, "description").trim();
        if (treeNode.getDescription().getXMLText().equals(XMLString.createFromXMLText(property).getXMLText()) == false) {
            treeNode.setDescription(XMLString.createFromXMLText(property));
        }

        Object associatedTeamAreaArray = properties.get("associatedTeamAreas");
        //the associatedTeamAreas entry may be missing or not an array
        if (associatedTeamAreaArray instanceof JSONArray &&  (!((associatedTeamAreaArray == null || ((JSONArray) associatedTeamAreaArray).size() == 0) && (treeNode.getTeamAreas() == null || treeNode.getTeamAreas().size() == 0)))) {
            property = RestUtils.getString(properties, "defaultTeamArea");
            if (property != null && property.trim().length() == 0) {
                property = null;
            }
            ICategory cateogryObj = (ICategory) treeNode.getManager().getAuditableCommon().resolveAuditable(treeNode.getCategory(), ICategory.FULL_PROFILE, null);
            String oldDefaultTeamArea = cateogryObj.getDefaultTeamArea() == null ? null : cateogryObj.getDefaultTeamArea().getItemId().getUuidValue();
            // Reference comparison, not equals: two equal UUID strings from different sources are
            // normally distinct objects, so this branch runs whenever a default team area is
            // given; only both null skips it.
            if (property != oldDefaultTeamArea) {
                if (property == null) {
                    treeNode.setDefaultTeamArea(null);
                } else {
                    ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, property.trim());
                    ITeamArea teamArea = treeNode.getManager().getTeamArea(teamAreaHandle);
                    // An unknown team area id fails the assertion rather than being ignored.
                    Assert.isNotNull(teamArea);
                    treeNode.setDefaultTeamArea(teamAreaHandle);
                }
            }
            treeNode.getTeamAreas();
            //remove old team areas missed in new team area array
            disassociateTeamAreas(treeNode, (JSONArray) associatedTeamAreaArray);
            for (int i = 0; i < ((JSONArray) associatedTeamAreaArray).size(); i++) {
                String teamAreaString = (String) ((JSONArray) associatedTeamAreaArray).get(i);

                if (teamAreaString != null && teamAreaString.trim().length() > 0) {

                    ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, teamAreaString.trim());
                    Assert.isNotNull( treeNode.getManager().getTeamArea(teamAreaHandle));
                    IDevelopmentLine developmentLine = treeNode.getManager().getDevelopmentLine(teamAreaHandle);
                    ITeamArea teamArea = treeNode.getTeamArea(developmentLine);
                    // A team area is set only when its development line has no team area on this
                    // node or a different one, which avoids rewriting unchanged associations.
                    if (teamArea == null || (teamArea != null && (teamArea.getItemId().getUuidValue().equals(teamAreaString.trim()) == false ))) {
                        treeNode.setDevelopmentLineTeamArea(teamAreaHandle);
                    }
                }
            }

        }
    }

    /**
     * Disassociates every current team area whose UUID is not in newTeamAreas; a null array
     * removes them all. Removals are collected first so the node's list is not changed while it is
     * iterated.
     */
    private void disassociateTeamAreas(CategoryTreeNode treeNode, JSONArray newTeamAreas) {
        if (treeNode != null) {
            List<ITeamAreaHandle> oldTeamAreas = treeNode.getTeamAreas();
            if (oldTeamAreas != null) {
                List<ITeamAreaHandle> teamAreasToDisassociate = new ArrayList<ITeamAreaHandle>();
                for (ITeamAreaHandle teamArea : oldTeamAreas) {
                    if (newTeamAreas == null || !newTeamAreas.contains(teamArea.getItemId().getUuidValue())) {
                        teamAreasToDisassociate.add(teamArea);
                    }
                }

                for (ITeamAreaHandle teamArea : teamAreasToDisassociate) {
                    treeNode.disassociate(treeNode.getManager().getDevelopmentLine(teamArea), true);
                }
            }
        }
    }
}
