package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * The start initializes the seeded project area through the declared project area initializer (and
 * then the change listeners); the host refuses to initialize it again.
 */
public class WorkItemProjectAreaInitializerTest extends HostTests {

	@Test
	public void theStartInitializesTheSeededProjectAreaOnceWithItsRootCategory() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		assertTrue(projectArea.isInitialized());
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Counted before the second initialization, so the two counts can be compared afterwards.
		List<ICategory> categories = server.findCategories(projectArea, ICategory.FULL_PROFILE, null);
		assertEquals(2, categories.size()); // the seeded one and the root category
		try {
			fHost.initializeProjectArea(projectArea);
			fail();
		} catch (TeamRepositoryException e) {
			// refused: initialized already
		}
		// An unchanged count shows that the refused initialization added no second root category.
		assertEquals(categories.size(), server.findCategories(projectArea, ICategory.FULL_PROFILE, null).size());
	}
}
