// Stand-in for the host platform's CategoriesManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CategoriesManager {

	public static CategoriesManager createInstance(IAuditableCommon arg0, IProjectAreaHandle arg1, IProgressMonitor arg2) {
		return null;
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
		return null;
	}

	public com.ibm.team.process.common.ITeamArea getTeamArea(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
		return null;
	}

	public com.ibm.team.process.common.IDevelopmentLine getDevelopmentLine(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
		return null;
	}
}
