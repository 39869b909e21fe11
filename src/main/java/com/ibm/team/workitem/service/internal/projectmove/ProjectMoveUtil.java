/*
 * Static helpers for work item project moves: finding an item's project area, testing membership
 * by item id, and recognizing the types that have named locations. It also builds an iterator over
 * all items of a type that belong to one or more project areas. That query holds one OR-ed
 * equality test per project area, with the areas themselves as argument values.
 */
package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IProjectScoped;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectMoveUtil {
    public static final String HAS_UNRESOLVED_REFERENCES = "com.ibm.team.workitem.projectmove.hasUnresolvedReferences"; //$NON-NLS-1$

    /**
     * Name of the project area reference looked up in an item type's query model.
     */
    private static final String PROJECT_AREA_QUERY_REFERENCE = IWorkItem.PROJECT_AREA_PROPERTY;

    public static IProjectAreaHandle getProjectArea(IItem item) {
        // Only project-scoped items have a project area; all others return null.
        if (item instanceof IProjectScoped) {
            return ((IProjectScoped) item).getProjectArea();
        }
        return null;
    }

    /**
     * Compares by item id rather than equals, so different handles for the same item match; an
     * empty list gives false.
     */
    public static boolean contains(List<? extends IItemHandle> items, IItemHandle item) {
        for (IItemHandle listItem : items) {
            if (listItem.sameItemId(item)) {
                return true;
            }
        }
        return false;
    }

    public static QueryIterator<IItemHandle> createProjectIterator(IAuditableCommon auditableCommon, IItemType itemType, IItemHandle projectArea) {
        // Wraps the single project area in a list so both overloads build the same query.
        return createProjectIterator(auditableCommon, itemType, Collections.singletonList(projectArea));
    }

    public static QueryIterator<IItemHandle> createProjectIterator(IAuditableCommon auditableCommon, IItemType itemType, List<IItemHandle> projectAreas) {
        IDynamicItemQueryModel queryModel = itemType.getQueryModel();
        @SuppressWarnings("unchecked")
        ISingleItemQueryModel projectAreaReference = (ISingleItemQueryModel) queryModel.getReference(PROJECT_AREA_QUERY_REFERENCE);
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        List<IItemHandle> contextIds = new ArrayList<IItemHandle>(projectAreas.size());
        List<UUID> auditableIds = new ArrayList<UUID>(projectAreas.size());
        IPredicate filter = null;
        for (IItemHandle projectArea : projectAreas) {
            @SuppressWarnings("unchecked")
            IPredicate eqFilter = projectAreaReference._eq(query.newItemHandleArg());
            contextIds.add(projectArea);
            // Item ids are collected in the same order and passed to getItemQueryIterator with the
            // handle values.
            auditableIds.add(projectArea.getItemId());
            filter = filter == null ? eqFilter : filter._or(eqFilter);
        }
        query.filter(filter);
        return auditableCommon.getItemQueryIterator(query, contextIds.toArray(), auditableIds.toArray(new UUID[auditableIds.size()]), null);
    }

    public static boolean supportsNamedLocation(IItemType itemType) {
        // Item type constants are compared by reference; only work items and attachments qualify.
        return (IWorkItem.ITEM_TYPE == itemType) || (IAttachment.ITEM_TYPE == itemType);
    }
}
