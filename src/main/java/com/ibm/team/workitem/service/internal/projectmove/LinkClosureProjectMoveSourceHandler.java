/*
 * Source handler for link closure relation items that replaces both iterators with relation-aware
 * versions. Relations are then selected by the project areas at their source and target ends
 * instead of a single project area. It also disables item id mappings for non-public item types.
 */
package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public class LinkClosureProjectMoveSourceHandler extends DefaultProjectMoveSourceHandler {

    @Override
    public RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // The copy pass takes relations touching a moved project area at either end.
        return new LinkClosureQueryIterator(getServerQueryService(), getProjectMoveHelperService(), getItemTypesToCopy(), projectAreasMoved);
    }

    @Override
    public RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // The delete pass removes only relations whose two ends both lie in moved project areas,
        // so a relation with one end outside stays in the source.
        return new LinkClosureToDeleteQueryIterator(getServerQueryService(), getItemTypesToCopy(), projectAreasMoved);
    }

    @Override
    protected boolean shouldAddItemIdMappingForNonPublicItemTypes(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object context)
    throws TeamRepositoryException {
        // Returns false unconditionally, so no id mappings are added for non-public types moved by
        // this handler.
        return false;
    }
}
