// Stand-in for the host platform's CategoryTreeNode: one category in a project area's category tree.
package com.ibm.team.workitem.common.internal.util;

public abstract class CategoryTreeNode {

	public abstract CategoriesManager getManager();

	public abstract com.ibm.team.workitem.common.model.CategoryId getCategoryId();

	public abstract com.ibm.team.workitem.common.model.ICategoryHandle getCategory();

	public abstract String getName();

	public abstract com.ibm.team.foundation.common.text.XMLString getDescription();

	public abstract void setDescription(com.ibm.team.foundation.common.text.XMLString description);

	public abstract java.util.List<com.ibm.team.process.common.ITeamAreaHandle> getTeamAreas();

	public abstract com.ibm.team.process.common.ITeamArea getTeamArea(com.ibm.team.process.common.IDevelopmentLine developmentLine);

	public abstract void setDefaultTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea);

	public abstract void setDevelopmentLineTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea);

	public abstract void disassociate(com.ibm.team.process.common.IDevelopmentLine developmentLine, boolean force);

	public abstract void moveTo(CategoryTreeNode parent);

	public abstract boolean isArchived();

	public abstract void archiveTree(boolean archived);

	public abstract boolean isFiltered();

	public abstract void filterTree(boolean filtered);

	public abstract boolean isReadAccessEnabled();

	public abstract void readAccessTree(boolean enabled);

	public abstract boolean isDefault();

	public abstract void setDefaultCategory(boolean isDefault);

	public void renameTo(String arg0) {
		}
}
