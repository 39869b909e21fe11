/*
 * Starts the host and saves four change events that differ in category, project area, time and
 * attributes. It then queries the activity feed with parameter maps whose keys are "p" for the
 * project, "c" for the category, and "a" for attributes, optionally with a since timestamp.
 * setUpClass must run first because every test reads the shared fFeed and fProject.
 */
package com.ibm.team.workitem.service.internal.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host on plugin.xml and asks the work item activity feed for saved change events.
 */
public class WorkItemQueryProviderTest extends HostTests {

	/**
	 * Looked up once and shared by all tests.
	 */
	private static IFeedItemQuery fFeed;
	private static String fProject;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fFeed = (IFeedItemQuery) fHost.getService(IActivityStreamFeed.class.getName());
		IProjectArea area = projectArea(fHost);
		fProject = area.getItemId().getUuidValue();
		// The event times 1 to 4 are distinct, so a list of times shows which events came back.
		// Time 1 has summary and state, time 3 has owner, time 2 has another category, and time 4
		// has no project area.
		save(area, "com.ibm.team.feeds.workItemChange", 1, "summary,state"); //$NON-NLS-1$ //$NON-NLS-2$
		save(area, "com.ibm.team.feeds.workItemChange", 3, "owner"); //$NON-NLS-1$ //$NON-NLS-2$
		save(area, "com.ibm.team.feeds.other", 2, "summary"); //$NON-NLS-1$ //$NON-NLS-2$
		save(null, "com.ibm.team.feeds.workItemChange", 4, "summary"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds an event for a fresh work item handle and stores the attribute string as a string
	 * extension under the feed's key. The title is the category followed by the time.
	 */
	private static void save(IProjectArea area, String category, long time, String attributes) throws Exception {
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(IItemType.IRegistry.INSTANCE.getItemType("WorkItem", "com.ibm.team.workitem").createItemHandle(UUID.generate(), null)); //$NON-NLS-1$ //$NON-NLS-2$
		event.setCategory(category);
		event.setTime(new Timestamp(time));
		event.setProcessArea(area);
		event.setTitle(category + time);
		event.setStringExtension(IActivityStreamFeed.STRING_EXTENSION_ATTRIBUTES, attributes);
		((IChangeEventService) fHost.getService(IChangeEventService.class.getName())).save(event);
	}

	/**
	 * Returns the times of at most 10 events from getItems, in the order the feed returns them.
	 */
	private static List<Long> times(ParameterMap params, Timestamp since) throws Exception {
		List<Long> times = new ArrayList<Long>();
		for (IChangeEvent event : fFeed.getItems(params, since, 10).getChangeEvents())
			times.add(event.getTime().getTime());
		return times;
	}

	@Test
	public void workItemEventsOfTheProjectComeNewestFirst() throws Exception {
		// Expects 3 then 1: newest first, with the other-category event and the event without a
		// project area left out.
		assertEquals(List.of(3L, 1L), times(new ParameterMap().param("p", fProject).param("c", "workitem"), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void sinceAndAttributesNarrowTheFeed() throws Exception {
		// Since 2 leaves only the event at time 3. Attributes "state" or "description" match only
		// the event at time 1, whose attributes include state.
		assertEquals(List.of(3L), times(new ParameterMap().param("p", fProject).param("c", "workitem"), new Timestamp(2))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(List.of(1L), times(new ParameterMap().param("p", fProject).param("c", "workitem").param("a", "state", "description"), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Test
	public void messageFeedWithoutUserHasNoAnswer() throws Exception {
		// A message-category query with no user parameter returns null, not an empty result.
		assertNull(fFeed.getItems(new ParameterMap().param("c", "message"), null, 10)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
