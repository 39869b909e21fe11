/*
 * Tests the server-side copy, move and split operations on work items against the host that
 * HostTests starts. setUpClass runs once: it creates a second project area from the first,
 * initialises it and adds a "General" subcategory, then records both areas in fixed order. Each
 * test builds a fresh defect in the first area through saved, and the copy and move tests pass it
 * to copy, which runs the copy operation into the second area, requires that no copy problems were
 * reported and saves the result. The assertions then read back the stored items, their references,
 * categories, attachments and contents to check what was copied, moved or split.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.IWorkItemWrapper;

/**
 * Copies, moves and splits work items through the project's server operations on the services
 * that the start serves, into a second project area with the seed's process.
 */
public class CopyAndSplitOperationTest extends HostTests {

	/**
	 * Shared by all tests; set once in setUpClass before any helper uses it.
	 */
	private static IWorkItemServer fServer;
	/**
	 * Index 0 is the area work items are created in, index 1 the target of copies and moves; the
	 * helpers and assertions depend on this order.
	 */
	private static List<IProjectArea> fAreas = new ArrayList<IProjectArea>();

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Takes the first process area found with no filters and casts it, so it must be a project
		// area.
		IProjectArea first = (IProjectArea) ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null)[0];
		IProjectArea second = (IProjectArea) fHost.addProjectArea("Second Project", first); //$NON-NLS-1$
		// Initialised before its categories are looked up; the next line reads the root category
		// this creates.
		fHost.initializeProjectArea(second);
		ICategory root = fServer.findCategories(second, ICategory.FULL_PROFILE, null).get(0);
		// Gives the target area a "General" category; the copy test expects the copied item's
		// category to resolve to it and to belong to the second area.
		fServer.saveCategory(((WorkItemCommon) fServer.getAuditableServer().getPeer(IWorkItemCommon.class)).createSubcategory(root, "General", null), null); //$NON-NLS-1$
		fAreas.add(first);
		fAreas.add(second);
	}

	private static IWorkItem saved(String summary, long timeSpent) throws Exception {
		// Every test item is a defect of the first area, filed under that area's first category.
		IWorkItem workItem = fServer.createWorkItem2(fServer.findWorkItemType(fAreas.get(0), "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(fServer.findCategories(fAreas.get(0), ICategory.FULL_PROFILE, null).get(0));
		((WorkItemImpl) workItem).setTimeSpent(timeSpent);
		// The save must succeed; the item is then fetched again by id so the returned working copy
		// carries the stored state, which the attachment test saves once more.
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		return (IWorkItem) fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
	}

	private static WorkItemWrapper copy(IWorkItem workItem, boolean move, boolean attachments) throws Exception {
		ILinkServiceLibrary links = ((ILinkService) fHost.getService(ILinkService.class.getName())).getServiceLibrary(ILinkServiceLibrary.class);
		// The move flag is given for both the second and third constructor arguments, and
		// attachments controls whether attachments are copied.
		ServerCopyToProjectOperation operation = new ServerCopyToProjectOperation(fAreas.get(1), move, move, attachments);
		WorkItemWrapper result = operation.run(new WorkItemWrapper(workItem, null, null), fServer, links, (IContentService) fHost.getService(IContentService.class.getName()));
		// Any reported copy problem fails the calling test here, before anything is saved.
		assertEquals(Collections.emptyList(), operation.getCopyProblems());
		// The operation's result is saved only here, so tests can fetch it by its id afterwards.
		fServer.saveWorkItems(Collections.<IWorkItemWrapper> singletonList(result));
		return result;
	}

	@Test
	public void aCopyIsANewWorkItemOfTheTargetAreaThatRefersToTheSource() throws Exception {
		IWorkItem source = saved("Copy me", 0); //$NON-NLS-1$
		WorkItemWrapper copy = copy(source, false, false);
		IWorkItem stored = fServer.findWorkItemById(copy.getWorkItem().getId(), IWorkItem.FULL_PROFILE, null);
		// A copy is a new work item, so its id must differ from the source's.
		assertTrue(stored.getId() != source.getId());
		assertTrue(stored.getProjectArea().sameItemId(fAreas.get(1)));
		assertEquals("Copy me", stored.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertEquals("General", fServer.getAuditableServer().resolveAuditable(stored.getCategory(), ICategory.FULL_PROFILE, null).getName()); //$NON-NLS-1$
		assertTrue(fServer.getAuditableServer().resolveAuditable(stored.getCategory(), ICategory.FULL_PROFILE, null).getProjectArea().sameItemId(fAreas.get(1)));
		// The first COPIED_FROM reference of the copy must point back at the source.
		IItemReference from = (IItemReference) fServer.resolveWorkItemReferences(stored, null).getReferences(WorkItemEndPoints.COPIED_FROM_WORK_ITEM).get(0);
		assertTrue(from.getReferencedItem().sameItemId(source));
		// The source is fetched fresh to show that copying left it in the first area.
		assertTrue(fServer.findWorkItemById(source.getId(), IWorkItem.FULL_PROFILE, null).getProjectArea().sameItemId(fAreas.get(0)));
	}

	@Test
	public void aCopyGetsItsOwnCopyOfEachAttachment() throws Exception {
		IWorkItem source = saved("Copy my log", 0); //$NON-NLS-1$
		IContentService contents = (IContentService) fHost.getService(IContentService.class.getName());
		byte[] bytes = "line one".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
		Attachment attachment = (Attachment) IAttachment.ITEM_TYPE.createItem();
		attachment.setName("log.txt"); //$NON-NLS-1$
		// The byte count passed matches the UTF-8 bytes stored, so the retrieved content can be
		// compared as the same string.
		attachment.setContent(contents.storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length)); //$NON-NLS-1$ //$NON-NLS-2$
		attachment.setProjectArea(fAreas.get(0));
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(attachment);
		IWorkItemReferences references = fServer.resolveWorkItemReferences(source, null);
		references.add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(attachment));
		// Saving the source with its references attaches the file before copying.
		assertTrue(fServer.saveWorkItem2(source, references, null).isOK());

		// Copies with the attachments flag set, then reads the copy back as stored.
		IWorkItem stored = fServer.findWorkItemById(copy(source, false, true).getWorkItem().getId(), IWorkItem.FULL_PROFILE, null);
		IItemReference reference = (IItemReference) fServer.resolveWorkItemReferences(stored, null).getReferences(WorkItemEndPoints.ATTACHMENT).get(0);
		IAttachment copied = fServer.getAuditableServer().resolveAuditable((IAttachmentHandle) reference.getReferencedItem(), IAttachment.FULL_PROFILE, null);
		// The copy's attachment is a different item that belongs to the target area, not a link to
		// the original.
		assertTrue(!copied.sameItemId(attachment) && copied.getProjectArea().sameItemId(fAreas.get(1)));
		assertEquals("log.txt", copied.getName()); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		contents.retrieveContent(copied.getContent(), out);
		// The copied attachment's content must hold the original bytes.
		assertEquals("line one", out.toString("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void aMovedWorkItemKeepsItsIdentityInTheTargetArea() throws Exception {
		IWorkItem source = saved("Move me", 0); //$NON-NLS-1$
		WorkItemWrapper moved = copy(source, true, false);
		// A move keeps the work item's id, unlike a copy.
		assertEquals(source.getId(), moved.getWorkItem().getId());
		IWorkItem stored = fServer.findWorkItemById(source.getId(), IWorkItem.FULL_PROFILE, null);
		assertTrue(stored.sameItemId(source));
		assertTrue(stored.getProjectArea().sameItemId(fAreas.get(1)));
		assertEquals("Move me", stored.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		// it is read in the context of its new area, not of the one it left
		assertEquals(fAreas.get(1).getItemId(), stored.getContextId());
		// and has no attribute that its type lacks, such as a task's
		assertFalse(stored.hasAttribute(fServer.findAttribute(fAreas.get(1), "com.ibm.team.workitem.attribute.voting.upvoters", null))); //$NON-NLS-1$
	}

	@Test
	public void splittingMovesTheTimeSpentToANewResolvedWorkItem() throws Exception {
		// The time spent given here is expected, unchanged, on the split-off item.
		IWorkItem original = saved("Split me", 3600000L); //$NON-NLS-1$
		IContributorHandle other = ((IContributorService) fHost.getService(IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		ServerSplitWorkItemOperation operation = new ServerSplitWorkItemOperation();
		// Splits the item and makes the looked-up contributor the owner of the item that stays.
		operation.run(original, other, fServer);
		assertEquals(Collections.emptyList(), operation.getCopyProblems());

		IWorkItem kept = fServer.findWorkItemById(original.getId(), IWorkItem.FULL_PROFILE, null);
		// The original keeps no time spent after the split.
		assertEquals(0, ((WorkItemImpl) kept).getTimeSpent());
		assertTrue(kept.getOwner().sameItemId(other));
		// The kept item's first COPIED_WORK_ITEM reference leads to the item created by the split.
		IItemReference copied = (IItemReference) fServer.resolveWorkItemReferences(kept, null).getReferences(WorkItemEndPoints.COPIED_WORK_ITEM).get(0);
		IWorkItem done = fServer.getAuditableServer().resolveAuditable((IWorkItemHandle) copied.getReferencedItem(), IWorkItem.FULL_PROFILE, null);
		assertEquals("Split me", done.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertEquals(3600000L, ((WorkItemImpl) done).getTimeSpent());
		// The split-off item is stored in the resolved state.
		assertEquals("simple.state.resolved", done.getState2().getStringIdentifier()); //$NON-NLS-1$
		assertFalse(done.hasAttribute(fServer.findAttribute(fAreas.get(0), "com.ibm.team.workitem.attribute.voting.upvoters", null))); // a task's //$NON-NLS-1$
	}
}
