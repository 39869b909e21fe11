package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Links saved with a work item through the IWorkItemServer that the start serves: stored by the
 * save, read back from either end, removed by a later save, and refused where the link closure
 * forbids them.
 */
public class WorkItemLinksTest extends HostTests {

	/**
	 * Set once for the class and shared by all tests.
	 */
	private static IWorkItemServer fServer;
	private static IProjectArea fArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fArea = HostTests.projectArea(fHost);
	}

	private static IWorkItem create(String summary) throws Exception {
		return HostTests.create(fServer, fArea, "defect", summary); //$NON-NLS-1$
	}

	/**
	 * Returns the save status. A refused link may throw instead, as the cycle test expects.
	 */
	private static IStatus setParent(IWorkItem child, IWorkItem parent) throws TeamRepositoryException {
		IWorkItemReferences references = fServer.resolveWorkItemReferences(child, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		return fServer.saveWorkItem2(child, references, null);
	}

	@Test
	public void aParentLinkSavedWithTheChildIsReadBackFromBothEndsAndRemovedAgain() throws Exception {
		IWorkItem parent = create("Parent"), child = create("Child"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(setParent(child, parent).isOK());

		// The parent end reads the link as a child reference without being saved itself.
		List<IReference> children = fServer.resolveWorkItemReferences(parent, null).getReferences(WorkItemEndPoints.CHILD_WORK_ITEMS);
		assertEquals(1, children.size());
		assertTrue(((IItemReference) children.get(0)).getReferencedItem().sameItemId(child));
		IWorkItemReferences childReferences = fServer.resolveWorkItemReferences(child, null);
		// This is the only parent reference, the one just saved.
		IReference toParent = childReferences.getReferences(WorkItemEndPoints.PARENT_WORK_ITEM).get(0);
		assertTrue(((IItemReference) toParent).getReferencedItem().sameItemId(parent));

		childReferences.remove(toParent);
		// A fresh working copy of the stored child is saved with the references resolved before.
		IWorkItem current = (IWorkItem) fServer.findWorkItemById(child.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
		assertTrue(fServer.saveWorkItem2(current, childReferences, null).isOK());
		// The removal is visible from the parent end.
		assertTrue(fServer.resolveWorkItemReferences(parent, null).getReferences(WorkItemEndPoints.CHILD_WORK_ITEMS).isEmpty());
	}

	/** A parent that is the child's own descendant closes a cycle: the save fails and stores no link. */
	@Test
	public void aParentLinkClosingACycleIsRefused() throws Exception {
		IWorkItem top = create("Top"), below = create("Below"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(setParent(below, top).isOK());
		// A working copy of the stored top is used, so only the new link differs.
		IWorkItem topCopy = (IWorkItem) fServer.findWorkItemById(top.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
		try {
			setParent(topCopy, below);
			fail("saved a cycle"); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			// A cycle is refused by an exception, not by a failing status. The message names the
			// work item being linked first.
			assertEquals("Linking work item " + top.getId() + " to work item " + below.getId() + " would introduce a cycle.", e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The refused save stored no parent link on top.
		assertTrue(fServer.resolveWorkItemReferences(top, null).getReferences(WorkItemEndPoints.PARENT_WORK_ITEM).isEmpty());
	}

	/** Deleting the work item between two others ends their relation: the lower one may then become the upper one's parent. */
	@Test
	public void aDeletedWorkItemNoLongerJoinsItsParentAndChild() throws Exception {
		IWorkItem top = create("Upper"), middle = create("Middle"), bottom = create("Lower"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(setParent(middle, top).isOK());
		assertTrue(setParent(bottom, copy(fServer, middle)).isOK());
		assertTrue(fServer.deleteWorkItem(middle).isOK());
		// With middle still present, this link would close a cycle.
		assertTrue(setParent(copy(fServer, top), bottom).isOK());
	}

	/**
	 * A URI and work item references ("defect 1") in the description are stored as mentioned
	 * references, and dropped when they are no longer there.
	 */
	@Test
	public void aUriInTheTextIsKeptAsAMentionedReference() throws Exception {
		IWorkItem workItem = create("Mentions"), defect = create("Mentioned"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem task = HostTests.create(fServer, fArea, "task", "Also mentioned"); //$NON-NLS-1$ //$NON-NLS-2$
		// Plain text holding a URI, a "defect N" and a "task N".
		workItem.setHTMLDescription(XMLString.createFromPlainText("See http://example.org/spec, defect " + defect.getId() + " and task " + task.getId())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		List<IReference> mentioned = fServer.resolveWorkItemReferences(workItem, null).getReferences(Utils.MENTIONED_TARGET_END_POINT);
		// The mentioned references follow the text's order: the URI, the defect, then the task.
		assertEquals(3, mentioned.size());
		assertEquals("http://example.org/spec", ((IURIReference) mentioned.get(0)).getURI().toString()); //$NON-NLS-1$
		assertTrue(((IItemReference) mentioned.get(1)).getReferencedItem().sameItemId(defect));
		assertTrue(((IItemReference) mentioned.get(2)).getReferencedItem().sameItemId(task));

		// A fresh working copy of the stored state, whose description no longer mentions anything.
		IWorkItem current = (IWorkItem) fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
		current.setHTMLDescription(XMLString.createFromPlainText("No longer")); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(current, null, null).isOK());
		// The mentioned references are dropped, not kept from before.
		assertTrue(fServer.resolveWorkItemReferences(workItem, null).getReferences(Utils.MENTIONED_TARGET_END_POINT).isEmpty());
	}
}
