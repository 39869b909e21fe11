// Stand-in for the host platform's IFeedPerson: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public interface IFeedPerson {
	String getUri();

	String getName();
}
