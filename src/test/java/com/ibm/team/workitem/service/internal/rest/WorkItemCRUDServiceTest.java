/*
 * Checks the work item CRUD service as a Java service taken from the host, not over HTTP. save
 * creates and stores a defect in the seeded project area through the work item server, so each
 * test adds to what earlier tests stored. The assertions therefore use ids relative to the last
 * saved item and text patterns that only this file's own summaries hold.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.team.workitem.common.internal.rest.IWorkItemCRUDService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryPage;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Reads work items by their id through the work item CRUD service that the start creates.
 */
public class WorkItemCRUDServiceTest extends HostTests {

	private static IWorkItem save(String summary) throws Exception {
		return create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "defect", summary); //$NON-NLS-1$
	}

	@Test
	public void workItemIsFoundByItsIdAndUnknownOrInvalidIdsAreNot() throws Exception {
		save("Disk full"); //$NON-NLS-1$
		IWorkItem second = save("Screen dark"); //$NON-NLS-1$
		IWorkItemCRUDService crud = (IWorkItemCRUDService) fHost.getService(IWorkItemCRUDService.class.getName());
		// The summary is HTML, so it is compared by its plain text.
		assertEquals("Screen dark", crud.getWorkItemById(second.getId()).getHTMLSummary().getPlainText()); //$NON-NLS-1$
		// An id 100 past the newest one is expected not to exist, and gives null rather than an
		// exception.
		assertNull(crud.getWorkItemById(second.getId() + 100));
		try {
			// Zero is outside the valid range and must throw rather than answer null.
			crud.getWorkItemById(0);
			fail();
		} catch (IllegalArgumentException expected) {
			// ids start at 1
		}
	}

	@Test
	public void textPatternFindsTheWorkItemsThatHoldItPageByPage() throws Exception {
		save("Printer jammed"); //$NON-NLS-1$
		save("Printer offline"); //$NON-NLS-1$
		save("Keyboard sticky"); //$NON-NLS-1$
		IWorkItemCRUDService crud = (IWorkItemCRUDService) fHost.getService(IWorkItemCRUDService.class.getName());
		// The arguments are start index, page size and pattern. Matching ignores case, since
		// "printer" finds "Printer jammed".
		WorkItemSummaryPage page = (WorkItemSummaryPage) crud.getSummaryPageForTextPattern(0, 10, "printer"); //$NON-NLS-1$
		assertEquals(2, page.getTotalQueryResultCount());
		assertEquals(2, page.getWorkItemSummaryDTOs().size());
		// Start 1 with size 1: the total still counts both matches, but the page holds only the
		// second.
		page = (WorkItemSummaryPage) crud.getSummaryPageForTextPattern(1, 1, "printer"); //$NON-NLS-1$
		assertEquals(2, page.getTotalQueryResultCount());
		assertEquals(1, page.getWorkItemSummaryDTOs().size());
		// a later start on a page that would hold all of them
		assertEquals(1, ((WorkItemSummaryPage) crud.getSummaryPageForTextPattern(1, 10, "printer")).getWorkItemSummaryDTOs().size()); //$NON-NLS-1$
		// A pattern with no match gives an empty page.
		assertEquals(0, ((WorkItemSummaryPage) crud.getSummaryPageForTextPattern(0, 10, "mouse")).getWorkItemSummaryDTOs().size()); //$NON-NLS-1$
	}
}
