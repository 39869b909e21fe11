// Stand-in for the host platform's FeedBadRequestException: a feed request whose parameters are not understood.
package com.ibm.team.repository.service.feed;

public class FeedBadRequestException extends com.ibm.team.repository.common.TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public FeedBadRequestException(String message) {
		super(message);
	}
}
