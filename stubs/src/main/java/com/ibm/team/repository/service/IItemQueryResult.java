// Stand-in for the host platform's IItemQueryResult: the item handles that an item query answers, one at a time.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;

public interface IItemQueryResult {

	boolean hasNext();

	IItemHandle nextHandle();

	boolean isClosed();

	void close();

	IItemHandle[] toHandleArray();

	/** The next handles, at most count of them. */
	IItemHandle[] nextHandles(int count);

	/** The remaining handles. */
	@SuppressWarnings("rawtypes")
	java.util.List toList();
}
