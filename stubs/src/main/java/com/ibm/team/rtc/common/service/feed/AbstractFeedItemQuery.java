// Stand-in for the host platform's AbstractFeedItemQuery: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.service.feed;

public abstract class AbstractFeedItemQuery {
}
