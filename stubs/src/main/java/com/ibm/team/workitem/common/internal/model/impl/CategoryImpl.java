// Stand-in for the host platform's work item model: the stored form of a category, its place in the tree kept as its category id path.
package com.ibm.team.workitem.common.internal.model.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;

public class CategoryImpl extends Category implements StoredItemState {

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private java.util.Date fModified;
	private UUID fContextId;
	private IProjectAreaHandle fProjectArea;
	private String fName;
	private String fDescription;
	private CategoryId fCategoryId;
	private ITeamAreaHandle fDefaultTeamArea;
	private ArrayList<ITeamAreaHandle> fTeamAreas = new ArrayList<ITeamAreaHandle>();
	private boolean fArchived;
	private boolean fFiltered;

	public com.ibm.team.repository.common.IItemType getItemType() {
		return ICategory.ITEM_TYPE;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public IItemHandle getItemHandle() {
		return (IItemHandle) ICategory.ITEM_TYPE.createItemHandle(fItemId, null);
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public java.util.Date modified() {
		return fModified;
	}

	public UUID getContextId() {
		return fContextId;
	}

	public void setContextId(UUID contextId) {
		fContextId = contextId;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public Object setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
		return null;
	}

	public String getName() {
		return fName;
	}

	public void setName(Object name) {
		fName = (String) name;
	}

	public XMLString getHTMLDescription() {
		return XMLString.createFromXMLText(fDescription == null ? "" : fDescription); //$NON-NLS-1$
	}

	public void setHTMLDescription(XMLString description) {
		fDescription = description == null ? null : description.getXMLText();
	}

	public CategoryId getCategoryId() {
		return fCategoryId;
	}

	public Object setCategoryId(Object categoryId) {
		fCategoryId = (CategoryId) categoryId;
		return null;
	}

	public String getInternalCategoryId() {
		return fCategoryId == null ? null : fCategoryId.getInternalRepresentation();
	}

	/** The parent's category id: the path less its last segment; null for the root. */
	public CategoryId getParentId2() {
		String path = getInternalCategoryId();
		if (path == null || path.length() <= 1)
			return null;
		return CategoryId.createCategoryId(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
	}

	/** The number of segments of the category id: 0 for the root "/". */
	public int getDepth() {
		String path = getInternalCategoryId();
		return path == null ? 0 : path.length() - path.replace("/", "").length() - 1; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isUnassigned() {
		return "/".equals(getInternalCategoryId()); //$NON-NLS-1$
	}

	public ITeamAreaHandle getDefaultTeamArea() {
		return fDefaultTeamArea;
	}

	public void setDefaultTeamArea(ITeamAreaHandle teamArea) {
		fDefaultTeamArea = teamArea;
	}

	public List<ITeamAreaHandle> getTeamAreas() {
		return fTeamAreas;
	}

	public List<ITeamAreaHandle> getAssociatedTeamAreas() {
		return fTeamAreas;
	}

	private boolean fReadAccessEnabled;

	/** Whether only the members of the associated team areas may read the category's work items. */
	public boolean isReadAccessEnabled() {
		return fReadAccessEnabled;
	}

	public void setReadAccessEnabled(Boolean readAccessEnabled) {
		fReadAccessEnabled = Boolean.TRUE.equals(readAccessEnabled);
	}

	public boolean isArchived() {
		return fArchived;
	}

	public Object setArchived(boolean archived) {
		fArchived = archived;
		return null;
	}

	public boolean isFiltered() {
		return fFiltered;
	}

	public void setFiltered(boolean filtered) {
		fFiltered = filtered;
	}

	private boolean fDefaultCategory;

	/** Whether the category is the project area's default one, as the category editor sets it. */
	public boolean isDefaultCategory() {
		return fDefaultCategory;
	}

	public void setDefaultCategory(Boolean isDefault) {
		fDefaultCategory = Boolean.TRUE.equals(isDefault);
	}

	public java.sql.Timestamp getModified() {
		return fModified == null ? null : new java.sql.Timestamp(fModified.getTime());
	}
}
