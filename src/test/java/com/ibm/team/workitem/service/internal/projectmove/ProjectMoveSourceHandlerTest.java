package com.ibm.team.workitem.service.internal.projectmove;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The source side of a project move through the work item handler that the start creates: the work
 * items of the moved project area are the ones associated with it, not those of another area.
 */
public class ProjectMoveSourceHandlerTest extends HostTests {

	@Test
	public void theWorkItemsOfTheMovedAreaAreTheOnesAssociated() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea moved = projectArea(fHost), kept = (IProjectArea) fHost.addProjectArea("Kept", moved); //$NON-NLS-1$
		fHost.initializeProjectArea(kept);
		IWorkItem first = create(server, moved, "defect", "First"), other = create(server, kept, "defect", "Other"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		DefaultProjectMoveSourceHandler handler = (DefaultProjectMoveSourceHandler) fHost.getServiceOf(DefaultProjectMoveSourceHandler.class.getName());
		List<IItemHandle> areas = Collections.<IItemHandle> singletonList(moved);
		assertTrue(handler.isItemAssociatedWithProjectAreas(first, areas));
		assertFalse(handler.isItemAssociatedWithProjectAreas(other, areas));
	}
}
