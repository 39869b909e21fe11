/*
 * Each test makes fresh "task" items through the server and project area cached in setUpClass and
 * saves them with edited references. It then rereads them with copy to check what the save changed
 * on the stored items, including items other than the one saved. Links are changed through
 * resolveWorkItemReferences: references are added to or removed from the returned set, which is
 * passed to saveWorkItem2 along with the item. A refusal is checked by the exact text of the
 * thrown exception's message.
 */
package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The duplicate-of link inside saves through the started host's IWorkItemServer (a "task" of the
 * seed's resolving workflow): the duplicate resolution and the participants that follow the link.
 */
public class DuplicateResolutionUpdaterTest extends HostTests {

	private static IWorkItemServer fServer;
	private static IProjectArea fArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fArea = HostTests.projectArea(fHost);
	}

	private static IWorkItem create(String summary) throws Exception {
		return HostTests.create(fServer, fArea, "task", summary); //$NON-NLS-1$
	}

	/**
	 * Delegates to the shared helper; the tests read state after a save through it, never from the
	 * object they saved.
	 */
	private static IWorkItem copy(IWorkItem workItem) throws Exception {
		return HostTests.copy(fServer, workItem);
	}

	private static IContributor contributor(String userId) {
		// Scans every item in the unwrapped item store for a contributor with that user id. get(0)
		// throws if none matches, so the id must exist in the seed.
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
		return (IContributor) items.select(item -> item instanceof IContributor && userId.equals(((IContributor) item).getUserId())).get(0);
	}

	@Test
	public void aDuplicateOfLinkResolvesAsDuplicateCommentsAndSubscribesTheOriginal() throws Exception {
		IWorkItem original = create("Original"), duplicate = create("Duplicate"); //$NON-NLS-1$ //$NON-NLS-2$
		// jroe becomes the owner so that the original's subscriber list can later be checked for
		// that contributor.
		duplicate.setOwner(contributor("jroe")); //$NON-NLS-1$
		IWorkItemReferences references = fServer.resolveWorkItemReferences(duplicate, null);
		// The link goes from the duplicate's side: the DUPLICATE_OF end on the duplicate points at
		// the original.
		references.add(WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(original));
		// No action is passed, so the resolved state checked below comes from the save reacting to
		// the link alone.
		assertTrue(fServer.saveWorkItem2(duplicate, references, null).isOK());

		IWorkItem resolved = copy(duplicate);
		assertEquals("resolving.state.resolved", resolved.getState2().getStringIdentifier()); //$NON-NLS-1$
		assertEquals("resolving.resolution.duplicate", resolved.getResolution2().getStringIdentifier()); //$NON-NLS-1$
		IComment[] comments = resolved.getComments().getContents();
		// Only the last comment, the one the save appended, is checked; it embeds the original's
		// numeric id, as in "Marked as a duplicate of work item 42."
		assertTrue(comments[comments.length - 1].getHTMLContent().getPlainText().contains("Marked as a duplicate of work item " + original.getId() + ".")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(copy(original).getSubscriptions().contains(contributor("jroe"))); //$NON-NLS-1$

		// without its duplicate-of link, the duplicate is reopened and loses its resolution
		IWorkItemReferences current = fServer.resolveWorkItemReferences(resolved, null);
		for (IReference reference : current.getReferences(WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM))
			current.remove(reference);
		// Saving the item without that link is what reopens it; no action is passed here either.
		assertTrue(fServer.saveWorkItem2(resolved, current, null).isOK());
		IWorkItem reopened = copy(duplicate);
		assertEquals("resolving.state.open", reopened.getState2().getStringIdentifier()); //$NON-NLS-1$
		assertNull(reopened.getResolution2());
	}

	/** Resolving as duplicate without a duplicate-of link, and a link made from the original's side. */
	@Test
	public void aDuplicateWithoutItsLinkAndALinkInTheWrongDirectionAreRefused() throws Exception {
		IWorkItem original = create("Original"), duplicate = create("Duplicate"); //$NON-NLS-1$ //$NON-NLS-2$
		// The duplicate resolution is set by hand and the resolve action is used without any link,
		// the first case the save must refuse.
		duplicate.setResolution2(com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IResolution.class, "resolving.resolution.duplicate")); //$NON-NLS-1$
		assertRefused("Specify the work item that this work item is a duplicate of.", duplicate, null, "resolving.action.resolve"); //$NON-NLS-1$ //$NON-NLS-2$

		// Here the link is added on the original at the DUPLICATE_WORK_ITEM end, the reverse
		// direction, which the save refuses for its direction.
		IWorkItemReferences references = fServer.resolveWorkItemReferences(original, null);
		references.add(WorkItemEndPoints.DUPLICATE_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(duplicate));
		assertRefused("The duplicate link has the wrong direction.", original, references, null); //$NON-NLS-1$
	}

	/**
	 * Catches any TeamRepositoryException and compares its whole message, so the expected text
	 * must match exactly, not just be contained.
	 */
	private static void assertRefused(String message, IWorkItem workItem, IWorkItemReferences references, String action) throws Exception {
		try {
			fServer.saveWorkItem2(workItem, references, action);
			fail("saved: " + message); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
