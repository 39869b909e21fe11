/*
 * Exercises the work item service of the host that HostTests starts: each test looks up
 * IWorkItemServer or IAuditableServer by interface name from the shared fHost and works on the
 * seeded project area that projectArea(fHost) answers. The tests cover a create, save and find
 * round trip, and two working copies of one item saved one after the other, first with a
 * conflicting change and then with changes that do not overlap. They also cover a workflow action
 * followed by deletion, lookup of attributes, categories and deliverables, and saving a process
 * item as a new state.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Starts the host stand-in on plugin.xml and creates a work item through the IWorkItemServer that
 * the start serves.
 */
public class WorkItemServerTest extends HostTests {

	@Test
	public void createdWorkItemIsSavedWithAnIdAndFoundByIt() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The type is resolved by its id "defect" in the seeded area; the later tests create work
		// items of this same type.
		IWorkItemType type = server.findWorkItemType(projectArea(fHost), "defect", null); //$NON-NLS-1$
		assertNotNull(type);
		IWorkItem workItem = server.createWorkItem2(type);
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on start")); //$NON-NLS-1$
		// get(0) assumes the area already has at least one category; with none, this line throws
		// IndexOutOfBoundsException before the save is tried.
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		// The status message serves as the assertion message, so a refused save reports its reason
		// in the test failure.
		IStatus status = server.saveWorkItem2(workItem, null, null);
		assertTrue(status.getMessage(), status.isOK());

		// The id is read from the in-memory copy, so this lookup works only if the save assigned
		// the id to that same copy.
		IWorkItem saved = server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null);
		assertEquals("Crash on start", saved.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertEquals("defect", saved.getWorkItemType()); //$NON-NLS-1$
	}

	/**
	 * Both copies start from the same saved state. Once first is saved, second is based on an
	 * outdated state, and because it changes the same summary attribute, its save must throw.
	 */
	@Test(expected = StaleDataException.class)
	public void savingAnOutdatedCopyIsRefusedAsStale() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem first = create(server, projectArea(fHost), "defect", "First"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem second = copy(server, first);
		first.setHTMLSummary(XMLString.createFromPlainText("Second")); //$NON-NLS-1$
		server.saveWorkItem2(first, null, null);
		second.setHTMLSummary(XMLString.createFromPlainText("Third")); //$NON-NLS-1$
		server.saveWorkItem2(second, null, null);
	}

	@Test
	public void savingAnOutdatedCopyThatChangesAnotherAttributeMergesBoth() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem first = create(server, projectArea(fHost), "defect", "First"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem second = copy(server, first);
		first.setHTMLSummary(XMLString.createFromPlainText("Second")); //$NON-NLS-1$
		server.saveWorkItem2(first, null, null);
		// Unlike the stale case, the outdated copy changes only the priority, which first left
		// alone. The save succeeds, and the stored item carries both the new summary and the new
		// priority.
		second.setPriority(Identifier.create(IPriority.class, "priority.literal.high")); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(second, null, null).isOK());
		IWorkItem saved = server.findWorkItemById(first.getId(), IWorkItem.FULL_PROFILE, null);
		assertEquals("Second", saved.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertEquals("priority.literal.high", saved.getPriority().getStringIdentifier()); //$NON-NLS-1$
	}

	@Test
	public void workflowActionChangesTheStateAndDeleteRemovesTheWorkItem() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem copy = create(server, projectArea(fHost), "defect", "To resolve"); //$NON-NLS-1$ //$NON-NLS-2$
		IStatus status = server.saveWorkItem2(copy, null, "simple.action.resolve"); //$NON-NLS-1$
		assertTrue(status.getMessage(), status.isOK());
		IWorkItem resolved = server.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null);
		assertEquals("simple.state.resolved", resolved.getState2().getStringIdentifier()); //$NON-NLS-1$

		// deleteWorkItems answers one status per handle in the list, so get(0) is the status for
		// the single resolved item.
		assertTrue(server.deleteWorkItems(Collections.<IWorkItemHandle>singletonList(resolved)).get(0).isOK());
		// After the delete, the lookup by id answers null instead of throwing.
		assertNull(server.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null));
	}

	@Test
	public void attributesCategoriesAndDeliverablesAreResolvedAndListed() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = projectArea(fHost);
		assertEquals("severity.note", server.findAttribute(area, "severity.note", null).getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(server.findAttributes(area, null).contains(server.findAttribute(area, "summary", null))); //$NON-NLS-1$

		ICategory general = server.findCategories(area, ICategory.FULL_PROFILE, null).get(0);
		// Subcategories are created through the IWorkItemCommon peer of the auditable server, cast
		// to the internal WorkItemCommon class.
		WorkItemCommon common = (WorkItemCommon) server.getAuditableServer().getPeer(IWorkItemCommon.class);
		ICategory ui = server.saveCategory(common.createSubcategory(general, "Screens", null), null); //$NON-NLS-1$
		// The internal representation is the path of category names, each followed by a slash:
		// Screens under General gives "/General/Screens/".
		assertEquals("/General/Screens/", ui.getCategoryId().getInternalRepresentation()); //$NON-NLS-1$
		assertTrue(ui.sameItemId(server.findCategoryById(area, CategoryId.createCategoryId("/General/Screens/")))); //$NON-NLS-1$
		// The same category is found here by its name alone, with no project area given.
		assertTrue(ui.sameItemId(server.findCategory("Screens"))); //$NON-NLS-1$
		assertEquals(3, server.findCategories(area, ICategory.FULL_PROFILE, null).size()); // with the root category of the initialization

		IDeliverable deliverable = server.saveDeliverable(server.createDeliverable(area, "2.0", null), null); //$NON-NLS-1$
		// get(0) relies on the new deliverable being the first entry that the area's listing
		// answers.
		assertTrue(deliverable.sameItemId(server.findDeliverablesByProjectArea(area, false, IDeliverable.FULL_PROFILE, null).get(0)));
	}

	@Test
	public void processItemIsSavedThroughTheAuditableServerAsANewState() throws Exception {
		IAuditableServer auditable = (IAuditableServer) fHost.getService(IAuditableServer.class.getName());
		IProjectArea area = projectArea(fHost);
		// Saving the unchanged area keeps its item id but gives it a new state id. Fetching
		// projectArea(fHost) again then answers that new state.
		IProcessItem saved = auditable.saveProcessItem(area, null);
		assertEquals(area.getItemId(), saved.getItemId());
		assertTrue(!area.getStateId().equals(saved.getStateId()));
		assertEquals(saved.getStateId(), projectArea(fHost).getStateId());
	}
}
