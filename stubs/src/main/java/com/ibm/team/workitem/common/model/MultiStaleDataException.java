// Stand-in for the host platform's MultiStaleDataException: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class MultiStaleDataException {

	public String getMessage() {
		return null;
	}
}
