// Stand-in for the host platform's CategoriesManager: the category tree of a project area, to rename and save categories; keeps no tree here.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CategoriesManager {

	/** The auditable common that the manager reads and saves categories with. */
	private IAuditableCommon fAuditableCommon;

	/**
	 * A manager of the project area's categories. The stand-in keeps no category tree: it has no
	 * nodes (findNode and getRoot answer null), so save has no changed node to store.
	 */
	public static CategoriesManager createInstance(IAuditableCommon arg0, IProjectAreaHandle arg1, IProgressMonitor arg2) {
		CategoriesManager manager = new CategoriesManager() {
		};
		manager.fAuditableCommon = arg0;
		return manager;
	}

	public CategoryTreeNode findNode(ICategoryHandle arg0) {
		return null;
	}

	public void save(IProgressMonitor arg0) {
		}

	public CategoryTreeNode getRoot() {
		return null;
	}

	public IAuditableCommon getAuditableCommon() {
		return fAuditableCommon;
	}

	public com.ibm.team.process.common.ITeamArea getTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
		return null;
	}

	public com.ibm.team.process.common.IDevelopmentLine getDevelopmentLine(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
		return null;
	}
}
