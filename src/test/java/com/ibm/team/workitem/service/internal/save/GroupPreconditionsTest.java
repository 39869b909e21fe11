/*
 * Tests link a child to a parent by saving the child with a PARENT_WORK_ITEM reference. They then
 * drive both items through the resolving workflow's resolve and reopen actions and expect the
 * preconditions to refuse steps taken out of order. Items are reread with copy before their later
 * saves, so each of those saves starts from the stored state. A refusal counts when any info in
 * the canceled operation's report has the expected summary, so other infos in the same report are
 * ignored.
 */
package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The seed's process configuration lists the all-children-closed and the strict group resolution
 * preconditions for work item saves: the start runs them inside IWorkItemServer's save, over the
 * parent and child links of the saved item.
 */
public class GroupPreconditionsTest extends HostTests {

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

	private static IWorkItem copy(IWorkItem workItem) throws Exception {
		return HostTests.copy(fServer, workItem);
	}

	/**
	 * Rereads the item first, so the caller may pass an object older than the item's last save.
	 */
	private static void assertRefused(String summary, IWorkItem workItem, String action) throws Exception {
		assertRefused(summary, copy(workItem), null, action);
	}

	/**
	 * Collects every info's summary and checks membership, so the expected message may appear
	 * anywhere in the report; if it is missing, the whole list is shown.
	 */
	private static void assertRefused(String summary, IWorkItem workItem, IWorkItemReferences references, String action) throws Exception {
		try {
			fServer.saveWorkItem2(workItem, references, action);
			fail("saved: " + summary); //$NON-NLS-1$
		} catch (TeamOperationCanceledException e) {
			List<String> summaries = new ArrayList<String>();
			for (IReportInfo info : e.getReport().getInfos())
				summaries.add(info.getSummary());
			assertTrue(summaries.toString(), summaries.contains(summary));
		}
	}

	@Test
	public void aParentResolvesOnlyAfterItsChildrenAndAChildStaysResolvedUnderAResolvedParent() throws Exception {
		IWorkItem parent = create("Parent"), child = create("Child"); //$NON-NLS-1$ //$NON-NLS-2$
		// The link is made once, from the child's side; the parent's checks below see it from the
		// other end.
		IWorkItemReferences references = fServer.resolveWorkItemReferences(child, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		assertTrue(fServer.saveWorkItem2(child, references, null).isOK());

		// The parent is refused while its child is open; once the child is resolved, the same
		// resolve of the parent passes.
		assertRefused("Child " + child.getId() + " is not resolved", parent, "resolving.action.resolve"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(fServer.saveWorkItem2(copy(child), null, "resolving.action.resolve").isOK()); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(copy(parent), null, "resolving.action.resolve").isOK()); //$NON-NLS-1$
		// Reopening the child under the resolved parent is refused, with the parent's id in the
		// summary, as in "Parent 12 is resolved".
		assertRefused("Parent " + parent.getId() + " is resolved", child, "resolving.action.reopen"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void aResolvedParentTakesNoNewChildAndAParentWithOpenChildrenDoesNotResolve() throws Exception {
		IWorkItem parent = create("Parent"), child = create("Child"), other = create("Other"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IWorkItemReferences references = fServer.resolveWorkItemReferences(child, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		assertTrue(fServer.saveWorkItem2(child, references, null).isOK());
		// The same out-of-order resolve as in the first test, checked here for a different
		// summary: "Cannot resolve" followed by the parent's id.
		assertRefused("Cannot resolve " + parent.getId(), copy(parent), null, "resolving.action.resolve"); //$NON-NLS-1$ //$NON-NLS-2$

		assertTrue(fServer.saveWorkItem2(copy(child), null, "resolving.action.resolve").isOK()); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(copy(parent), null, "resolving.action.resolve").isOK()); //$NON-NLS-1$
		// other is reread so that the link is added to its stored state; setting its parent to the
		// now resolved parent is refused from the child's side.
		IWorkItem copy = copy(other);
		references = fServer.resolveWorkItemReferences(copy, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		assertRefused("Cannot set the parent of " + other.getId(), copy, references, null); //$NON-NLS-1$
		copy = copy(parent);
		references = fServer.resolveWorkItemReferences(copy, null);
		// The same link made from the parent's side, adding other as a child, is refused as well,
		// with its own summary.
		references.add(WorkItemEndPoints.CHILD_WORK_ITEMS, IReferenceFactory.INSTANCE.createReferenceToItem(other));
		assertRefused("Cannot add children to " + parent.getId(), copy, references, null); //$NON-NLS-1$
	}
}
