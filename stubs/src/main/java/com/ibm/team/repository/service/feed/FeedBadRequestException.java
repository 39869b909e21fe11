// Stand-in for the host platform's FeedBadRequestException: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public class FeedBadRequestException {
}
