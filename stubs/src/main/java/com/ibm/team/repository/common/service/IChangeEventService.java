// Stand-in for the host platform's IChangeEventService: saves change events (the start keeps them in its item store).
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;

public interface IChangeEventService {

	/** Saves the change event; answers the saved state. */
	IChangeEvent save(IChangeEvent changeEvent) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Deletes the change event. */
	void delete(IChangeEvent changeEvent) throws com.ibm.team.repository.common.TeamRepositoryException;
}
