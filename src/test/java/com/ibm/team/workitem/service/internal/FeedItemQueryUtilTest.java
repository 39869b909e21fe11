/*
 * Tests FeedItemQueryUtil's change event query against events stored through the host's services.
 * setUpClass saves four events in a fixed order: item A category "a", C "a", then, after fBetween
 * is recorded, A "b" and B "a". Their event times 1 to 4 follow the same order. run turns each
 * returned event into its item letter plus category, so each expected list reads as events in the
 * returned order.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Runs the feed's change event queries through the host's query service over saved change events.
 */
public class FeedItemQueryUtilTest extends HostTests {

	/**
	 * The work item type from the registry, used only to create the item handles below.
	 */
	private static final IItemType TYPE = IItemType.IRegistry.INSTANCE.getItemType("WorkItem", "com.ibm.team.workitem"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Three handles with freshly generated ids; no work items are stored for them, only events
	 * that refer to them.
	 */
	private static final IItemHandle A = TYPE.createItemHandle(UUID.generate(), null), B = TYPE.createItemHandle(UUID.generate(), null), C = TYPE.createItemHandle(UUID.generate(), null);

	private static IRepositoryItemService fItems;
	private static IQueryService fQuery;
	private static Timestamp fBetween;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fItems = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		fQuery = (IQueryService) fHost.getService(IQueryService.class.getName());
		// The two events saved before fBetween, at event times 1 and 2.
		save(A, "a", 1); //$NON-NLS-1$
		save(C, "a", 2); //$NON-NLS-1$
		Thread.sleep(5);
		// The sleeps on both sides make fBetween fall strictly between the second and third saves.
		// Every event time set below is a few milliseconds after the epoch, far earlier than
		// fBetween, so the since expectations hold only if since is compared with when each event
		// was stored.
		fBetween = new Timestamp(System.currentTimeMillis());
		Thread.sleep(5);
		// The two events saved after fBetween, at event times 3 and 4.
		save(A, "b", 3); //$NON-NLS-1$
		save(B, "a", 4); //$NON-NLS-1$
	}

	/**
	 * Gives the event its item and category, sets its time from the given value and stores it
	 * through the change event service.
	 */
	private static void save(IItemHandle item, String category, long time) throws Exception {
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(item);
		event.setCategory(category);
		event.setTime(new Timestamp(time));
		((IChangeEventService) fHost.getService(IChangeEventService.class.getName())).save(event);
	}

	private static List<String> run(List<IItemHandle> items, List<String> excluded, Timestamp since, int max) throws Exception {
		List<String> found = new ArrayList<String>();
		for (IChangeEvent event : FeedItemQueryUtil.runChangeEventsForItemsQuery(fItems, fQuery, items, excluded, since, max))
			found.add((event.getItem().sameItemId(A) ? "A" : event.getItem().sameItemId(B) ? "B" : "C") + event.getCategory()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return found;
	}

	@Test
	public void eventsOfTheItemsComeNewestFirst() throws Exception {
		// C is not asked for, so only A's and B's events come back, with event times 4, 3 and 1.
		assertEquals(Arrays.asList("Ba", "Ab", "Aa"), run(Arrays.asList(A, B), null, null, 10)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void limitSinceAndExcludedCategoriesNarrowTheResult() throws Exception {
		// A limit of 2 keeps the two newest of all four events.
		assertEquals(Arrays.asList("Ba", "Ab"), run(Arrays.asList(A, B, C), null, null, 2)); //$NON-NLS-1$ //$NON-NLS-2$
		// Since fBetween keeps only the two events saved after it.
		assertEquals(Arrays.asList("Ba", "Ab"), run(Arrays.asList(A, B, C), null, fBetween, 10)); //$NON-NLS-1$ //$NON-NLS-2$
		// Excluding category "a" drops Aa and Ca, leaving A's "b" event.
		assertEquals(Arrays.asList("Ab"), run(Arrays.asList(A, C), Collections.singletonList("a"), null, 10)); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty item list yields no events.
		assertTrue(run(Collections.<IItemHandle> emptyList(), null, null, 10).isEmpty());
	}
}
