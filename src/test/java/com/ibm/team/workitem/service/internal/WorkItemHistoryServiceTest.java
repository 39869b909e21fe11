package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;

/** Computes the history of a work item with two stored states through the service the start creates. */
public class WorkItemHistoryServiceTest extends HostTests {

	/**
	 * These are set once for the class. The tests read fFirst and fSecond but never save over
	 * them.
	 */
	private static IWorkItemHistoryService fService;
	private static IWorkItem fFirst, fSecond;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fService = (IWorkItemHistoryService) fHost.getService(IWorkItemHistoryService.class.getName());
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = null;
		projectArea = HostTests.projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on start")); //$NON-NLS-1$
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		// fFirst keeps the first stored state. Its state id is where the partial history below
		// starts.
		fFirst = (IWorkItem) items.saveItem(workItem);
		Thread.sleep(5); // the states are ordered by their modification time
		// This is a working copy of the stored state, so the next save adds a second state of the
		// same item.
		workItem = (IWorkItem) fFirst.getWorkingCopy();
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on stop")); //$NON-NLS-1$
		fSecond = (IWorkItem) items.saveItem(workItem);
	}

	@Test
	public void historyHasTheCreationAndTheSummaryChange() throws Exception {
		// False here. The link tests below pass true to see link changes.
		ChangeLogDTO[] history = fService.computeHistory(fSecond, false);
		// Two entries, oldest first: the creation, then the summary change.
		assertEquals(2, history.length);
		assertTrue(history[0].getHtmlContent(), history[0].getHtmlContent().contains(">Crash on start<")); //$NON-NLS-1$
		// The summary row marks the dropped word with del and the new one with ins.
		assertTrue(history[1].getHtmlContent(), history[1].getHtmlContent().contains("Summary&nbsp;</td><td class=\"HistoryColumn1\">Crash on <del>start</del><ins>stop</ins>")); //$NON-NLS-1$
		// Equal dates pass as well; only a later first entry fails.
		assertTrue(history[1].getModifiedDate().compareTo(history[0].getModifiedDate()) >= 0);
	}

	/** The creation shows the values given, not those that are their type's default (an unassigned owner, no time spent). */
	@Test
	public void creationLeavesOutTheDefaultValues() throws Exception {
		String creation = fService.computeHistory(fSecond, false)[0].getHtmlContent();
		assertTrue(creation, creation.contains(">Created By&nbsp;<") && !creation.contains(">Owned By&nbsp;<") && !creation.contains(">Time Spent&nbsp;<")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A work item moved to the root category shows the root's name as the new category. */
	@Test
	public void categoryChangeToTheRootCategoryShowsItsName() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Misfiled"); //$NON-NLS-1$ //$NON-NLS-2$
		ICategory root = null;
		for (ICategory category : server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null))
			root = "/".equals(category.getCategoryId().getInternalRepresentation()) ? category : root; //$NON-NLS-1$
		workItem.setCategory(root);
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		ChangeLogDTO[] history = fService.computeHistory(workItem, false);
		// The last entry is the latest change.
		String change = history[history.length - 1].getHtmlContent();
		// Checking that the name is non-empty keeps the arrow followed by just "</td>" from
		// passing.
		assertTrue(change, change.contains("General&nbsp;&nbsp;&rarr;&nbsp;&nbsp;" + root.getName() + "</td>") && root.getName().length() > 0); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A text attribute changed to text with a "<" that opens no tag shows it, escaped, in the history. */
	@Test
	public void textChangeShowsALessThanSign() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Compared"); //$NON-NLS-1$ //$NON-NLS-2$
		// The value is set directly and saved through the item service below, not through
		// saveWorkItem2.
		workItem.setValue(server.findAttribute(projectArea(fHost), "severity.note", null), "a < b"); //$NON-NLS-1$ //$NON-NLS-2$
		Thread.sleep(5); // the states are ordered by their modification time
		ChangeLogDTO[] history = fService.computeHistory((IWorkItem) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem), false);
		String change = history[history.length - 1].getHtmlContent();
		// The "<" appears escaped as &lt; inside the inserted text.
		assertTrue(change, change.contains("<ins>a &lt; b</ins>")); //$NON-NLS-1$
	}

	@Test
	public void partialHistoryStartsAtTheGivenStateWithoutTheCreation() throws Exception {
		// From fFirst only the summary change follows. From fSecond nothing follows. An unknown
		// state id gives an empty result, not the whole history.
		assertEquals(1, fService.computePartialHistory(fSecond, fFirst.getStateId()).length);
		assertEquals(0, fService.computePartialHistory(fSecond, fSecond.getStateId()).length);
		assertEquals(0, fService.computePartialHistory(fSecond, UUID.generate()).length);
	}

	@Test
	public void linkHistoryShowsTheAddedLink() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem related = create(server, projectArea(fHost), "task", "Write docs"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Wrong label"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		references.add(WorkItemEndPoints.RELATED_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(related));
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		// True includes the link changes.
		ChangeLogDTO[] history = fService.computeHistory(workItem, true);
		String links = history[history.length - 1].getHtmlContent();
		// The row is labelled by the end point, and the target is linked by the work item's id.
		assertTrue(links, links.contains("<td>related&nbsp;</td><td>Added:") && links.contains("/resource/itemName/com.ibm.team.workitem.WorkItem/" + related.getId())); //$NON-NLS-1$ //$NON-NLS-2$
		// Without this check, the history of the other end could leave out the incoming link.
		history = fService.computeHistory(related, true); // the other end names the work item too
		String back = history[history.length - 1].getHtmlContent();
		assertTrue(back, back.contains(">" + workItem.getId() + ": Wrong label</a>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A removed link is no longer among the work item's references, and its history shows it added and removed (links are archived), linking to the other work item's location once that is deleted. */
	@Test
	public void linkHistoryShowsTheRemovedLink() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem related = create(server, projectArea(fHost), "task", "Old docs"), workItem = create(server, projectArea(fHost), "defect", "Stale link"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		references.add(WorkItemEndPoints.RELATED_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(related));
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		workItem = copy(server, workItem);
		Thread.sleep(1000); // the link history takes the changes of one second as one
		references = server.resolveWorkItemReferences(workItem, null);
		// This removes the only related reference, the one added above.
		references.remove(references.getReferences(WorkItemEndPoints.RELATED_WORK_ITEM).get(0));
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		// The link is gone from the current references, yet its history follows.
		assertTrue(server.resolveWorkItemReferences(workItem, null).getReferences(WorkItemEndPoints.RELATED_WORK_ITEM).isEmpty());
		StringBuilder links = new StringBuilder();
		for (ChangeLogDTO change : fService.computeHistory(workItem, true))
			links.append(change.getHtmlContent());
		// All entries are joined, because the addition and the removal may land in different ones.
		assertTrue(links.toString(), links.toString().contains("<td>related&nbsp;</td><td>Added:\n") && links.toString().contains("<td>related&nbsp;</td><td>Removed:\n")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fService.isAutoLinkArchivingEnabled()); // the removed link's states are kept
		// once the other work item is deleted, the history links to its location by its item id
		assertTrue(server.deleteWorkItem(related).isOK());
		// The builder is reused for the history after the deletion.
		links.setLength(0);
		for (ChangeLogDTO change : fService.computeHistory(workItem, true))
			links.append(change.getHtmlContent());
		// Once deleted, the target is linked by itemOid and its UUID under the public URI, instead
		// of by itemName and id.
		assertTrue(links.toString(), links.toString().contains("<a href=\"" + fHost.getPublicUri() + "resource/itemOid/com.ibm.team.workitem.WorkItem/" + related.getItemId().getUuidValue() + "\">")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
