// Stand-in for the host platform's Category: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;

public abstract class Category {

	public boolean getCategoryId() {
		return false;
	}

	public com.ibm.team.process.common.ITeamAreaHandle getDefaultTeamArea() {
		return null;
	}

	public java.util.List<com.ibm.team.process.common.ITeamAreaHandle> getTeamAreas() {
		return null;
	}

	public Object setProjectArea(IProjectAreaHandle arg0) {
		return null;
	}

	public Object setArchived(boolean arg0) {
		return null;
	}

	public void setDefaultTeamArea(ITeamAreaHandle arg0) {
		}

	public Object isFiltered() {
		return null;
	}

	public Object isArchived() {
		return null;
	}

	public void setFiltered(boolean arg0) {
		}

	public Object getInternalCategoryId() {
		return null;
	}

	public boolean isUnassigned() {
		return false;
	}

	public Object setCategoryId(Object arg0) {
		return null;
	}

	public void setName(Object arg0) {
		}
}
