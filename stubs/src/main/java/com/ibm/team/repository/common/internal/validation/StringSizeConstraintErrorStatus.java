// Stand-in for the host platform's StringSizeConstraintErrorStatus: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.validation;

public abstract class StringSizeConstraintErrorStatus {

	public Object getPropertyPath() {
		return null;
	}

	public int getCurrentSizeInBytes() {
		return 0;
	}

	public int getMaxSize() {
		return 0;
	}
}
