/*
 * Checks the internal test service that the started host offers: indexing is stopped and started
 * again, with canIndex confirming each switch, and then a defect saved in the seeded area is
 * deleted through deleteWorkItemsAndWait and can no longer be found by id.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.internal.IWorkItemTestService;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

/** Switches indexing and deletes a work item through the test service that the start creates. */
public class WorkItemTestServiceTest extends HostTests {

	/**
	 * The timeout of 60000 ms caps the wait in deleteWorkItemsAndWait, so a delete whose tasks
	 * never finish fails the test instead of hanging it.
	 */
	@Test(timeout = 60000)
	public void indexingIsSwitchedAndADeleteWaitsForItsTasks() throws Exception {
		IWorkItemTestService service = (IWorkItemTestService) fHost.getService(IWorkItemTestService.class.getName());
		service.stopIndex();
		assertFalse(service.canIndex());
		service.startIndex();
		assertTrue(service.canIndex());

		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Obsolete")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		server.saveWorkItem2(workItem, null, null);
		// One status is answered per handle; severity 0 equals IStatus.OK.
		assertEquals(0, service.deleteWorkItemsAndWait(new IWorkItemHandle[] { workItem })[0].getSeverity());
		assertNull(server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null));
	}
}
