// Stand-in for the host platform's Category: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class Category {

	public boolean getCategoryId() {
		return false;
	}

	public Object getDefaultTeamArea() {
		return null;
	}

	public Object getTeamAreas() {
		return null;
	}
}
