package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.internal.rest.IWorkItemCRUDService;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Reads work items by their id through the work item CRUD service that the start creates.
 */
public class WorkItemCRUDServiceTest {

	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = HostTests.start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	private static IWorkItem save(String summary) throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		IProjectArea projectArea = null;
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				projectArea = (IProjectArea) area;
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		return workItem;
	}

	@Test
	public void workItemIsFoundByItsIdAndUnknownOrInvalidIdsAreNot() throws Exception {
		save("Disk full"); //$NON-NLS-1$
		IWorkItem second = save("Screen dark"); //$NON-NLS-1$
		IWorkItemCRUDService crud = (IWorkItemCRUDService) fHost.getService(IWorkItemCRUDService.class.getName());
		assertEquals("Screen dark", crud.getWorkItemById(second.getId()).getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertNull(crud.getWorkItemById(second.getId() + 100));
		try {
			crud.getWorkItemById(0);
			fail();
		} catch (IllegalArgumentException expected) {
			// ids start at 1
		}
	}
}
