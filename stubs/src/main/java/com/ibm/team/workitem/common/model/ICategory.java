// Stand-in for the host platform's ICategory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface ICategory {

	Object SMALL_PROFILE = null;

	Object getProjectArea();

	Object READ_ACCESS_ENABLED_PROPERTY = null;

	Object DEFAULT_CATEGORY_PROPERTY = null;

	Object isReadAccessEnabled();

	Object getAssociatedTeamAreas();

	Object FULL_PROFILE = null;

	boolean isArchived();

	Object isFiltered();

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("Category", "com.ibm.team.workitem"), ICategoryHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	Object ARCHIVED_PROPERTY = null;

	Object FILTERED_PROPERTY = null;

	Object PROJECT_AREA_PROPERTY = null;

	Object ASSOCIATED_TEAM_AREAS_PROPERTIES = null;

	Object getContextId();

	String getName();

	Object getStateId();

	int getDepth();

	Object getItemId();

	com.ibm.team.workitem.common.model.CategoryId getParentId2();
}
