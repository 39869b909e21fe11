package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Tests whether a change event matches
 */
public interface Matcher {
	/**
	 * Returns true when the event is accepted; may throw while reading the event.
	 */
	boolean matches(IChangeEvent event) throws TeamRepositoryException;
}
