// Stand-in for the host platform's IItemValidator: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.validation;

public interface IItemValidator {

	Object INSTANCE = null;
}
