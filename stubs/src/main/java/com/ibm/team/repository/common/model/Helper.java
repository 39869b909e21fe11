// Stand-in for the host platform's Helper: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

public abstract class Helper {

	public Object getInternalId() {
		return null;
	}
}
