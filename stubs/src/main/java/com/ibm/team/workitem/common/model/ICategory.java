// Stand-in for the host platform's ICategory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.UUID;
import java.util.List;
import com.ibm.team.process.common.ITeamAreaHandle;
import java.util.Collection;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.foundation.common.text.XMLString;

/**
 * A category of a project area, placed in the category tree by its CategoryId and tied to team
 * areas; its small profile lists name and parentId2, and its other profiles are full.
 */
public interface ICategory extends com.ibm.team.repository.common.IAuditable, ICategoryHandle, IProjectScoped {

	ItemProfile<ICategory> SMALL_PROFILE = ItemProfile.createProfile(ICategory.ITEM_TYPE, new String[] { "name", "parentId2" }); //$NON-NLS-1$ //$NON-NLS-2$

	IProjectAreaHandle getProjectArea();

	String READ_ACCESS_ENABLED_PROPERTY = null;

	String DEFAULT_CATEGORY_PROPERTY = null;

	boolean isReadAccessEnabled();

	List<ITeamAreaHandle> getAssociatedTeamAreas();


	boolean isArchived();

	boolean isFiltered();

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("Category", "com.ibm.team.workitem"), ICategoryHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	String ARCHIVED_PROPERTY = "archived"; //$NON-NLS-1$

	String FILTERED_PROPERTY = "filtered"; //$NON-NLS-1$

	String PROJECT_AREA_PROPERTY = "projectArea"; //$NON-NLS-1$

	/** The properties that hold the category's team areas. */
	Collection<? extends String> ASSOCIATED_TEAM_AREAS_PROPERTIES = java.util.Arrays.asList("teamAreas", "defaultTeamArea"); //$NON-NLS-1$ //$NON-NLS-2$

	UUID getContextId();

	String getName();


	int getDepth();


	com.ibm.team.workitem.common.model.CategoryId getParentId2();

	ItemProfile<ICategory> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	ItemProfile<ICategory> DEFAULT_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	CategoryId getCategoryId();

	String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$

	com.ibm.team.foundation.common.text.XMLString getHTMLDescription();

	void setHTMLDescription(XMLString arg0);

	boolean isUnassigned();

	ITeamAreaHandle getDefaultTeamArea();

	default boolean isDefaultCategory() {
		return false;
	}
}
