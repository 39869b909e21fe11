// Stand-in for the host platform's FeedItemNotFoundException: a feed whose subject (query, team, user) does not exist.
package com.ibm.team.repository.service.feed;

public class FeedItemNotFoundException extends com.ibm.team.repository.common.TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public FeedItemNotFoundException(String message) {
		super(message);
	}
}
