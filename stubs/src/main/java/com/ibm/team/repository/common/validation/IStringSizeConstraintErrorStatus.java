// Stand-in for the host platform's IStringSizeConstraintErrorStatus: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.validation;

public interface IStringSizeConstraintErrorStatus {

	String getPropertyPath();

	Object getCurrentSizeInBytes();

	Object getMaxSize();
}
