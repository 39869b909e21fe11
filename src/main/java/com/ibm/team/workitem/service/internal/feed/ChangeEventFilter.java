package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events that every added matcher accepts; with no matchers all events pass.
 */
public class ChangeEventFilter {
	private List<Matcher> fMatchers = new ArrayList<Matcher>();

	/**
	 * Adds a matcher to the filter. All matchers have to return true for a
	 * filtered event to pass
	 * 
	 * @param matcher
	 * @return the filter itseft to allow call chaining
	 */
	public ChangeEventFilter addMatcher(Matcher matcher) {
		fMatchers.add(matcher);
		return this;
	}

	public List<IChangeEvent> filter(List<IChangeEvent> events)
			throws TeamRepositoryException {
		// Returns a new list in input order; the given list is not changed.
		List<IChangeEvent> filtered = new ArrayList<IChangeEvent>();
		for (IChangeEvent event : events) {
			boolean pass = true;
			for (Matcher matcher : fMatchers) {
				// Short-circuits, so once one matcher rejects an event the later matchers are not
				// called for it.
				pass = pass && matcher.matches(event);
			}
			if (pass) {
				filtered.add(event);
			}
		}
		return filtered;
	}

}
