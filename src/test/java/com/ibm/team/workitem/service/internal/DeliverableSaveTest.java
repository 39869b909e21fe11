package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Saves deliverables, auditables other than work items, through the work item server that the
 * start serves: the save runs through the work item repository service and its save preparation.
 */
public class DeliverableSaveTest extends HostTests {

	@Test
	public void newDeliverablesAreNumberedInOrderAndAChangeIsStored() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Deliverables get sequence values from 0 upward in save order. Expecting 0 and 1 holds
		// only if these are the project area's first saved deliverables.
		IDeliverable first = server.saveDeliverable(server.createDeliverable(projectArea, "1.0", null), null); //$NON-NLS-1$
		IDeliverable second = server.saveDeliverable(server.createDeliverable(projectArea, "2.0", null), null); //$NON-NLS-1$
		assertEquals(0, ((Deliverable) first).getSequenceValue());
		assertEquals(1, ((Deliverable) second).getSequenceValue());

		// The rename saves a working copy of the first deliverable. The count stays 2 and its
		// sequence value stays 0, and get(0) relies on the renamed one being listed first.
		IDeliverable renamed = (IDeliverable) first.getWorkingCopy();
		renamed.setName("1.0.1"); //$NON-NLS-1$
		server.saveDeliverable(renamed, null);
		assertEquals(2, server.findDeliverablesByProjectArea(projectArea, true, IDeliverable.FULL_PROFILE, null).size());
		assertEquals("1.0.1", server.findDeliverablesByProjectArea(projectArea, true, IDeliverable.FULL_PROFILE, null).get(0).getName()); //$NON-NLS-1$
		assertEquals(0, ((Deliverable) server.findDeliverablesByProjectArea(projectArea, true, IDeliverable.FULL_PROFILE, null).get(0)).getSequenceValue());
	}
}
