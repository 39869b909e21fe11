// Stand-in for the host platform's ItemType: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

public abstract class ItemType {

	public String idPropertyName() {
		return null;
	}
}
