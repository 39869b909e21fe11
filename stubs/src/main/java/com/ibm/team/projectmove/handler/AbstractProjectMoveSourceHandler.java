// Stand-in for the host platform's AbstractProjectMoveSourceHandler: the part of a component in a
// project move (copying its items to another repository) at the source: which items to copy and
// delete, hooks around each copy, and the URL mappings of copied items. The move engine itself is
// not here.
package com.ibm.team.projectmove.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractProjectMoveSourceHandler extends AbstractService {

	private final List<IItemType> fItemTypesToCopy = new ArrayList<IItemType>();
	private final Map<String, String> fURLMappings = new LinkedHashMap<String, String>();

	public abstract RepositoryIterator<ItemHandleDTO> getItemsToCopy(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;

	public abstract RepositoryIterator<IItemHandle> getItemsToDelete(List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;

	public boolean isItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
		return false;
	}

	public IItem preCopyItemToTarget(IItem sourceItem, boolean isMain, Object context, List<IItemHandle> projectAreasMoved, String targetRepositoryURL) throws TeamRepositoryException {
		return sourceItem;
	}

	public void postCopyItemToTarget(IItem sourceItem, ItemCopyStatus itemCopyStatus, boolean isCurrent, Object context, String targetRepositoryURL) throws TeamRepositoryException {
	}

	protected boolean shouldAddItemIdMappingForNonPublicItemTypes(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent, Object context) throws TeamRepositoryException {
		return true;
	}

	/** The item types of the component that a move copies (set by the host from the handler's declaration). */
	public List<IItemType> getItemTypesToCopy() {
		return fItemTypesToCopy;
	}

	protected void addURLMapping(String sourceLocation, String targetLocation) {
		fURLMappings.put(sourceLocation, targetLocation);
	}

	/** The source to target URL mappings added so far. */
	public Map<String, String> getURLMappings() {
		return fURLMappings;
	}
}
