/*
 * Checks which change events the project change event generators store when the seeded project
 * area's process specification is saved, and checks the service that sets change event times.
 * fItems is looked up once after HostTests has started the host, and the events are read back by
 * filtering its items by category. The first test builds on the two enumerationCreate events left
 * by the host's start and appends to them, so its expected lists hold only while no other process
 * save runs before it on the same host.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.internal.IChangeEventModifiedTimeService;

/**
 * Initializes and then changes the seeded project area through the start's process, whose change
 * listeners hand the project areas to the declared project item change event generators.
 */
public class ProjectChangeEventGeneratorTest extends HostTests {

	/**
	 * Set in setUpClass, which JUnit runs after the superclass's startHost, so fHost is already
	 * started.
	 */
	private static ItemStore fItems;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fItems = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
	}

	/**
	 * Gives one "category enumeration_id" string per stored change event whose category contains
	 * ".enumeration", with the work item feed prefix cut, for example "enumerationCreate
	 * priority", in the order fItems.select returns them.
	 */
	private static List<String> enumerationEvents() {
		List<String> events = new ArrayList<String>();
		for (Object event : fItems.select(item -> item instanceof IChangeEvent && ((IChangeEvent) item).getCategory().contains(".enumeration"))) //$NON-NLS-1$
			events.add(((IChangeEvent) event).getCategory().replace("com.ibm.team.feeds.workItem.", "") + ' ' + ((IChangeEvent) event).getStringExtension("enumeration_id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return events;
	}

	@Test
	public void initializingAndChangingTheProcessReportTheEnumerationsCreatedAndChanged() throws Exception {
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		IProjectArea area = projectArea(fHost); // initialized by the start
		assertEquals("[enumerationCreate priority, enumerationCreate severity]", enumerationEvents().toString()); //$NON-NLS-1$

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// The Low literal is an anchor: inserting Medium after it changes only the priority
		// enumeration, so exactly one "enumerationChange priority" is appended.
		String low = "<literal id=\"priority.literal.low\" name=\"Low\"/>"; //$NON-NLS-1$
		process.saveProcessSpecification(area, out.toString("UTF-8").replace(low, low + "<literal id=\"priority.literal.medium\" name=\"Medium\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[enumerationCreate priority, enumerationCreate severity, enumerationChange priority]", enumerationEvents().toString()); //$NON-NLS-1$

		// the time codes of the time tracking configuration: the time sheet entry shape's events
		String codes = "<configuration-data id=\"com.ibm.team.tpt.timetracking\"><configuration id=\"timecode\"><timecodes><timecode id=\"c1\" name=\"Coding\"/>%s</timecodes></configuration></configuration-data>"; //$NON-NLS-1$
		// spec keeps the Medium literal already saved, so the three saves below change only the
		// time tracking data and add no further enumeration event.
		String spec = out.toString("UTF-8").replace(low, low + "<literal id=\"priority.literal.medium\" name=\"Medium\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		// The first save adds the timecode configuration with Coding (statesCreate), the second
		// adds Testing (statesChange), and the third saves spec without the configuration
		// (statesDelete).
		process.saveProcessSpecification(area, spec.replace("<data>", "<data>" + String.format(codes, ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		process.saveProcessSpecification(area, spec.replace("<data>", "<data>" + String.format(codes, "<timecode id=\"c2\" name=\"Testing\"/>"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		process.saveProcessSpecification(area, spec);
		List<String> shapeEvents = new ArrayList<String>();
		for (Object event : fItems.select(item -> item instanceof IChangeEvent && ((IChangeEvent) item).getCategory().startsWith("com.ibm.team.feeds.timeSheetEntry.shape."))) //$NON-NLS-1$
			shapeEvents.add(((IChangeEvent) event).getCategory().substring("com.ibm.team.feeds.timeSheetEntry.shape.".length())); //$NON-NLS-1$
		assertEquals("[statesCreate, statesChange, statesDelete]", shapeEvents.toString()); //$NON-NLS-1$
	}

	@Test
	public void changeEventTimesNeverRepeatOrGoBack() throws Exception {
		IChangeEventModifiedTimeService times = (IChangeEventModifiedTimeService) fHost.getService(IChangeEventModifiedTimeService.class.getName());
		IChangeEvent first = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		IChangeEvent second = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		// A minute ahead of the clock, so no event time given earlier in the run is later than
		// now.
		long now = System.currentTimeMillis() + 60000L;
		times.setChangeEventModifiedTime(first, new Timestamp(now));
		// second asks for now - 5000, earlier than first's time, and is moved to now + 1, one
		// millisecond after the last time given.
		times.setChangeEventModifiedTime(second, new Timestamp(now - 5000L));
		assertEquals(now, first.getTime().getTime());
		assertEquals(now + 1, second.getTime().getTime());
		// A time later than every one given so far is kept as asked: now + 10.
		times.setChangeEventModifiedTime(second, new Timestamp(now + 10));
		assertEquals(now + 10, second.getTime().getTime());
	}
}
