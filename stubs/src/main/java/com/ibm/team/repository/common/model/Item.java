// Stand-in for the host platform's Item: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

public abstract class Item<T> {

	public Object getModified() {
		return null;
	}
}
