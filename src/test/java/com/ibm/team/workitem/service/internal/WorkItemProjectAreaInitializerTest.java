package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Initializes the seeded project area through the start, which runs the declared project area
 * initializer and then the change listeners.
 */
public class WorkItemProjectAreaInitializerTest extends HostTests {

	@Test
	public void initializingAProjectAreaCreatesItsRootCategory() throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		IProjectArea projectArea = null;
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				projectArea = (IProjectArea) area;
		assertFalse(projectArea.isInitialized());
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		int categories = server.findCategories(projectArea, ICategory.FULL_PROFILE, null).size();
		IProjectArea initialized = (IProjectArea) fHost.initializeProjectArea(projectArea);
		assertTrue(initialized.isInitialized());
		assertEquals(categories + 1, server.findCategories(projectArea, ICategory.FULL_PROFILE, null).size());
	}
}
