package com.ibm.team.workitem.service.internal.projectmove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The source side of a project move through the work item handler that the start creates: the work
 * items of the moved project area are the ones associated with it and copied, not those of another
 * area.
 */
public class ProjectMoveSourceHandlerTest extends HostTests {

	@Test
	public void theWorkItemsOfTheMovedAreaAreTheOnesAssociatedAndCopied() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// A second initialized area whose work items must be neither associated nor copied.
		IProjectArea moved = projectArea(fHost), kept = (IProjectArea) fHost.addProjectArea("Kept", moved); //$NON-NLS-1$
		fHost.initializeProjectArea(kept);
		// The creation order first, other, second is what the expected copy list below relies on.
		IWorkItem first = create(server, moved, "defect", "First"), other = create(server, kept, "defect", "Other"), second = create(server, moved, "task", "Second"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		DefaultProjectMoveSourceHandler handler = (DefaultProjectMoveSourceHandler) fHost.getServiceOf(DefaultProjectMoveSourceHandler.class.getName());
		List<IItemHandle> areas = Collections.<IItemHandle> singletonList(moved);
		assertTrue(handler.isItemAssociatedWithProjectAreas(first, areas));
		assertFalse(handler.isItemAssociatedWithProjectAreas(other, areas));
		// The work item type is added to the handler's types to copy before the items are listed.
		handler.getItemTypesToCopy().add(IWorkItem.ITEM_TYPE);
		List<UUID> copied = new ArrayList<UUID>();
		for (RepositoryIterator<?> items = handler.getItemsToCopy(areas); items.hasNext();)
			copied.add(((IItemHandle) items.next()).getItemId());
		// Only the moved area's items are listed, in creation order, with the other area's item
		// left out between them.
		assertEquals(Arrays.asList(first.getItemId(), second.getItemId()), copied);
	}
}
