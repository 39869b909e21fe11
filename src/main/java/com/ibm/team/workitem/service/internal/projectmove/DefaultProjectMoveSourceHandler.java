/*
 * Default work item source-side handler for moving project areas between repositories. It hands
 * out iterators that query, by item type, what to copy and what to delete from the source. It also
 * decides membership by an item's project area, and after copying records URL mappings so named
 * links to work items and attachments can be rewritten to the target.
 */
package com.ibm.team.workitem.service.internal.projectmove;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.projectmove.handler.AbstractProjectMoveSourceHandler;
import com.ibm.team.projectmove.handler.ItemHandleQueryIterator;
import com.ibm.team.projectmove.handler.ItemsToDeleteIterator;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.List;

public class DefaultProjectMoveSourceHandler extends AbstractProjectMoveSourceHandler {
    @Override
    public RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        // Both iterators use the same item type list, so whatever is copied is also what the
        // delete pass queries.
        return new ItemHandleQueryIterator(getServerQueryService(), getProjectMoveHelperService(), getItemTypesToCopy(), projectAreasMoved);
    }

    @Override
    public RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        return new ItemsToDeleteIterator(getServerQueryService(), getItemTypesToCopy(), projectAreasMoved);
    }

    @Override
    public boolean isItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = ProjectMoveUtil.getProjectArea(item);
        // Membership is decided by project area item id; items that are not project scoped yield a
        // null project area.
        return ProjectMoveUtil.contains(projectAreasMoved, projectArea);
    }

    @Override
    public void postCopyItemToTarget(IItem sourceItem, ItemCopyStatus itemCopyStatus, boolean isCurrent, Object context, String targetRepositoryURL) throws TeamRepositoryException {
        // Mappings are recorded only for the current state of an item, so earlier states add no
        // duplicate URL entries.
        if (isCurrent) {
            IItem targetItem = (IItem) itemCopyStatus.getCopiedItem();
            // Only work items and attachments get named location URLs, so other types have no
            // mapping to add.
            if (ProjectMoveUtil.supportsNamedLocation(targetItem.getItemType())) {
                // The source location is built from this repository's public URL and the target
                // location from the given target URL, so links written against the old server can
                // be mapped to the new one.
                String sourceLocation = Location.namedLocation(sourceItem, getPublicRepositoryURL()).toString();
                String targetLocation = Location.namedLocation(targetItem, targetRepositoryURL).toString();
                addURLMapping(sourceLocation, targetLocation);
            }
        }
    }
    protected IProjectMoveHelperService getProjectMoveHelperService() {
        return (IProjectMoveHelperService) getService(IProjectMoveHelperService.class);
    }

    protected IServerQueryService getServerQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }
}
