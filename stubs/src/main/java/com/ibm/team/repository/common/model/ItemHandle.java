// Stand-in for the host platform's ItemHandle: the model interface of stored items (an interface, as the model implementations also extend EMF objects); plain defaults where an implementation has no own body.
package com.ibm.team.repository.common.model;

public interface ItemHandle extends com.ibm.team.repository.common.IItemHandle {

	default Object setImmutable(boolean arg0) {
		return null;
	}

	default Object setOrigin(Object arg0) {
		return null;
	}
}
