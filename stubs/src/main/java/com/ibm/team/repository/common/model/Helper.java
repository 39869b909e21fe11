// Stand-in for the host platform's Helper: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

public abstract class Helper implements com.ibm.team.repository.common.IHelper {

	public UUID getInternalId() {
		return null;
	}
}
