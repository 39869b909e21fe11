// Stand-in for the host platform's IFeedEntry: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public interface IFeedEntry {
	IFeedPerson getAuthor();
	IFeedLink getLink();
}
