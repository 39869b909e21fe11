// Stand-in for the host platform's CategoriesManager: the category tree of a project area (its categories by their path), to move, rename, archive and save categories and to associate them with the project area's team areas, one for each development line.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CategoriesManager {

	/** The auditable common that the manager reads and saves categories with. */
	private IAuditableCommon fAuditableCommon;

	/** The work item common that finds and saves the categories; null where the auditable common has none. */
	private com.ibm.team.workitem.common.IWorkItemCommon fWorkItemCommon;

	/** A node for each category of the project area, as a working copy. */
	private final java.util.List<Node> fNodes = new java.util.ArrayList<Node>();

	/** The project area whose categories these are. */
	private IProjectAreaHandle fProjectArea;

	/** The node of the root category "/", or a node without a category where the project area has none. */
	private Node fRoot;

	/**
	 * A manager of the project area's categories: a node for each category, whose place in the tree
	 * is its category id path ("/A/B/" is a child of "/A/"). Changes are kept on working copies until
	 * save stores the changed ones.
	 */
	public static CategoriesManager createInstance(IAuditableCommon arg0, IProjectAreaHandle arg1, IProgressMonitor arg2) {
		CategoriesManager manager = new CategoriesManager() {
		};
		manager.fAuditableCommon = arg0;
		manager.fProjectArea = arg1;
		manager.fWorkItemCommon = arg0 == null ? null : arg0.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class);
		if (manager.fWorkItemCommon != null)
			for (com.ibm.team.workitem.common.model.ICategory category : manager.fWorkItemCommon.findCategories(arg1, com.ibm.team.workitem.common.model.ICategory.FULL_PROFILE, arg2))
				manager.fNodes.add(manager.new Node((com.ibm.team.workitem.common.internal.model.impl.CategoryImpl) category.getWorkingCopy()));
		for (Node node : manager.fNodes)
			if ("/".equals(node.getPath())) //$NON-NLS-1$
				manager.fRoot = node;
		if (manager.fRoot == null)
			manager.fRoot = manager.new Node(null);
		return manager;
	}

	public CategoryTreeNode findNode(ICategoryHandle arg0) {
		for (Node node : fNodes)
			if (node.fCategory.getItemId().equals(arg0.getItemId()))
				return node;
		return null;
	}

	/** Saves the categories changed since they were read or last saved. */
	public void save(IProgressMonitor arg0) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (Node node : fNodes) {
			if (!node.fChanged)
				continue;
			com.ibm.team.workitem.common.model.ICategory saved = fWorkItemCommon.saveCategory(node.fCategory, arg0);
			node.fCategory = (com.ibm.team.workitem.common.internal.model.impl.CategoryImpl) saved.getWorkingCopy();
			node.fChanged = false;
		}
	}

	public CategoryTreeNode getRoot() {
		return fRoot;
	}

	public IAuditableCommon getAuditableCommon() {
		return fAuditableCommon;
	}

	/** The team area hierarchy of the project area, as the process service holds it. */
	private com.ibm.team.process.common.ITeamAreaHierarchy getTeamAreaHierarchy() {
		try {
			return fAuditableCommon.resolveAuditable(fProjectArea, com.ibm.team.workitem.common.model.ItemProfile.PROJECT_AREA_DEFAULT, null).getTeamAreaHierarchy();
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The team area of the project area that the handle names; null where the project area has none of that id. */
	public com.ibm.team.process.common.ITeamArea getTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
		if (teamArea == null)
			return null;
		try {
			for (com.ibm.team.process.common.ITeamAreaHandle area : getTeamAreaHierarchy().getTeamAreas())
				if (area.getItemId().equals(teamArea.getItemId()))
					return fAuditableCommon.resolveAuditable(area, com.ibm.team.workitem.common.model.ItemProfile.TEAM_AREA_DEFAULT, null);
			return null;
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The development line of the project area's team area (its own, else the project's); null for a team area that the project area does not have. */
	public com.ibm.team.process.common.IDevelopmentLine getDevelopmentLine(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
		com.ibm.team.process.common.IDevelopmentLineHandle line = teamArea == null ? null : getTeamAreaHierarchy().getDevelopmentLine(teamArea);
		try {
			return line == null ? null : fAuditableCommon.resolveAuditable(line, com.ibm.team.workitem.common.model.ItemProfile.DEVELOPMENT_LINE_DEFAULT, null);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A category of the tree; the changes mark it to be saved. */
	private class Node extends CategoryTreeNode {
		private com.ibm.team.workitem.common.internal.model.impl.CategoryImpl fCategory;
		private boolean fChanged;

		Node(com.ibm.team.workitem.common.internal.model.impl.CategoryImpl category) {
			fCategory = category;
		}

		String getPath() {
			return fCategory == null ? "/" : fCategory.getInternalCategoryId(); //$NON-NLS-1$
		}

		/** This node and the nodes under it. */
		private java.util.List<Node> tree() {
			java.util.List<Node> tree = new java.util.ArrayList<Node>();
			for (Node node : fNodes)
				if (node.getPath().startsWith(getPath()))
					tree.add(node);
			return tree;
		}

		/** Gives this node the path, and the nodes under it the path in place of this node's. */
		private void setPath(String path) {
			String old = getPath();
			for (Node node : tree()) {
				node.fCategory.setCategoryId(com.ibm.team.workitem.common.model.CategoryId.createCategoryId(path + node.getPath().substring(old.length())));
				node.fChanged = true;
			}
		}

		public CategoriesManager getManager() {
			return CategoriesManager.this;
		}

		public com.ibm.team.workitem.common.model.CategoryId getCategoryId() {
			return com.ibm.team.workitem.common.model.CategoryId.createCategoryId(getPath());
		}

		public ICategoryHandle getCategory() {
			return fCategory;
		}

		public String getName() {
			return fCategory == null ? "" : fCategory.getName(); //$NON-NLS-1$
		}

		public com.ibm.team.foundation.common.text.XMLString getDescription() {
			return fCategory.getHTMLDescription();
		}

		public void setDescription(com.ibm.team.foundation.common.text.XMLString description) {
			fCategory.setHTMLDescription(description);
			fChanged = true;
		}

		public java.util.List<com.ibm.team.process.common.ITeamAreaHandle> getTeamAreas() {
			return fCategory.getTeamAreas();
		}

		/** The associated team area on the development line, or null. */
		public com.ibm.team.process.common.ITeamArea getTeamArea(com.ibm.team.process.common.IDevelopmentLine developmentLine) {
			for (com.ibm.team.process.common.ITeamAreaHandle teamArea : fCategory.getTeamAreas())
				if (isOn(teamArea, developmentLine))
					return CategoriesManager.this.getTeamArea(teamArea);
			return null;
		}

		/** Whether the team area is on the development line (both null for a team area that the project area does not have). */
		private boolean isOn(com.ibm.team.process.common.ITeamAreaHandle teamArea, com.ibm.team.process.common.IDevelopmentLine developmentLine) {
			com.ibm.team.process.common.IDevelopmentLine line = getDevelopmentLine(teamArea);
			return line == null ? developmentLine == null : developmentLine != null && line.getItemId().equals(developmentLine.getItemId());
		}

		public void setDefaultTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
			fCategory.setDefaultTeamArea(teamArea);
			fChanged = true;
		}

		/** Associates the team area in place of the one on its development line. */
		public void setDevelopmentLineTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
			disassociate(getDevelopmentLine(teamArea), true);
			fCategory.getTeamAreas().add(teamArea);
			fChanged = true;
		}

		/** Removes the associated team area on the development line. */
		public void disassociate(com.ibm.team.process.common.IDevelopmentLine developmentLine, boolean force) {
			for (java.util.Iterator<com.ibm.team.process.common.ITeamAreaHandle> teamAreas = fCategory.getTeamAreas().iterator(); teamAreas.hasNext();)
				if (isOn(teamAreas.next(), developmentLine)) {
					teamAreas.remove();
					fChanged = true;
				}
		}

		public void moveTo(CategoryTreeNode parent) {
			setPath(((Node) parent).getPath() + getName() + "/"); //$NON-NLS-1$
		}

		public boolean isArchived() {
			return fCategory.isArchived();
		}

		public void archiveTree(boolean archived) {
			for (Node node : tree()) {
				node.fCategory.setArchived(archived);
				node.fChanged = true;
			}
		}

		public boolean isFiltered() {
			return fCategory.isFiltered();
		}

		public void filterTree(boolean filtered) {
			for (Node node : tree()) {
				node.fCategory.setFiltered(filtered);
				node.fChanged = true;
			}
		}

		public boolean isReadAccessEnabled() {
			return fCategory.isReadAccessEnabled();
		}

		public void readAccessTree(boolean enabled) {
			for (Node node : tree()) {
				node.fCategory.setReadAccessEnabled(enabled);
				node.fChanged = true;
			}
		}

		public boolean isDefault() {
			return fCategory.isDefaultCategory();
		}

		public void setDefaultCategory(boolean isDefault) {
			fCategory.setDefaultCategory(Boolean.valueOf(isDefault));
			fChanged = true;
		}

		@Override
		public void renameTo(String name) {
			fCategory.setName(name);
			String path = getPath();
			setPath(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) + name + "/"); //$NON-NLS-1$
		}
	}
}
