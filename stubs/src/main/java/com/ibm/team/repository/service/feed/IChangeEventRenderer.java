// Stand-in for the host platform's IChangeEventRenderer: a service that turns a change event into a feed entry.
package com.ibm.team.repository.service.feed;

public interface IChangeEventRenderer {

	/** The entry of the event, built on the initial entry; null where the event is not shown in the feed. */
	IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry initialEntry, com.ibm.team.repository.common.IChangeEvent event);
}
