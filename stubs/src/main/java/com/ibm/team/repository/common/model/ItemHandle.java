// Stand-in for the host platform's ItemHandle: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

public abstract class ItemHandle implements com.ibm.team.repository.common.IItemHandle {

	public Object setImmutable(boolean arg0) {
		return null;
	}

	public Object setOrigin(Object arg0) {
		return null;
	}
}
