// Stand-in for the host platform's Category: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;

/**
 * Every setter drops its argument, and each getter gives null or false, so a category is never
 * filtered, archived or unassigned.
 */
public abstract class Category extends org.eclipse.emf.ecore.impl.EObjectImpl implements com.ibm.team.workitem.common.model.ICategory {

	public com.ibm.team.workitem.common.model.CategoryId getCategoryId() {
		return null;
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

	public boolean isFiltered() {
		return false;
	}

	public boolean isArchived() {
		return false;
	}

	public void setFiltered(boolean arg0) {
		}

	public String getInternalCategoryId() {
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

	public void setReadAccessEnabled(Boolean enabled) {
	}

	public void setDefaultCategory(Boolean isDefault) {
	}

	public void setHTMLDescription(com.ibm.team.foundation.common.text.XMLString description) {
	}
}
