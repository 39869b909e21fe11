// Stand-in for the host platform's IItemValidatorService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public interface IItemValidatorService {

	Object VALIDATE_ALL_PROPERTIES = null;
}
