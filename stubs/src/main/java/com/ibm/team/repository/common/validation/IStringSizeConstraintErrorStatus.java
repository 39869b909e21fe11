// Stand-in for the host platform's IStringSizeConstraintErrorStatus: the status of an item validation that found a string property longer than its column allows.
package com.ibm.team.repository.common.validation;

import org.eclipse.core.runtime.IStatus;

public interface IStringSizeConstraintErrorStatus extends IStatus {

	/** The path of property names from the item to the string that is too long. */
	String[] getPropertyPath();

	int getCurrentSizeInBytes();

	int getMaxSize();
}
