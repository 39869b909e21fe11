/*
 * Source handler for items of the query descriptor type. It passes each item through unchanged
 * before copying and asks for item id mappings only for query descriptors.
 */
package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.util.List;

public class QueryProjectMoveSourceHandler extends DefaultProjectMoveSourceHandler {
    @Override
    public IItem preCopyItemToTarget(IItem sourceItem, boolean isMain, Object context, List<IItemHandle> projectAreasMoved, String targetRepositoryURL)
    throws TeamRepositoryException {
        // The source item is returned as is, with no changes before it is copied.
        return sourceItem;
    }

    @Override
    protected boolean shouldAddItemIdMappingForNonPublicItemTypes(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object context) throws TeamRepositoryException {
        // An id mapping is added only when the item is a query descriptor, compared by reference
        // to the type constant.
        return IQueryDescriptor.ITEM_TYPE == sourceItem.getItemType();
    }
}
