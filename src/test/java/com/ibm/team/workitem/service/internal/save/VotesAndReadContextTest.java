package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.impl.CategoryImpl;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * VotesParticipant, TeamAreaReadPermissionContextUpdater and ApprovalDateResolverUpdater inside saves
 * through the started host's IWorkItemServer: the seed's tasks have the voting attributes, a category
 * given read access restricts its new work items to its team area, and approvals of defects are dated.
 */
public class VotesAndReadContextTest extends HostTests {

	private static IWorkItemServer fServer;
	private static IProjectArea fArea;
	private static ITeamArea fTeamArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Every process area that is not a project area is cast to a team area. If the host holds
		// more than one of either kind, the last one found is kept.
		for (IProcessArea each : ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null)) {
			if (each instanceof IProjectArea)
				fArea = (IProjectArea) each;
			else
				fTeamArea = (ITeamArea) each;
		}
	}

	/** The category that the project area's initialization made. */
	private static ICategory root() throws Exception {
		ICategory root = null;
		// The last CategoryImpl found is kept. The result is null if the area has no category.
		for (ICategory category : fServer.findCategories(fArea, ICategory.FULL_PROFILE, null))
			if (category instanceof CategoryImpl)
				root = category;
		return root;
	}

	private static IWorkItem save(IWorkItem workItem) throws Exception {
		// A severity below 4 lets OK, info and warning results pass and fails on error and above.
		assertTrue(fServer.saveWorkItem2(workItem, null, null).getSeverity() < 4);
		// Re-reading the stored item shows what the save participants wrote, such as the score and
		// context. A fresh working copy also lets the next save start from the stored state.
		return (IWorkItem) fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
	}

	private static IWorkItem create(String type, String summary) throws Exception {
		IWorkItem workItem = fServer.createWorkItem2(fServer.findWorkItemType(fArea, type, null));
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(root());
		return workItem;
	}

	/** Votes of others copied into a new work item are dropped, the score follows the voters, and only the user's own vote may change, once. */
	@Test
	public void votes() throws Exception {
		IAttribute voters = fServer.findAttribute(fArea, "com.ibm.team.workitem.attribute.voting.upvoters", null); //$NON-NLS-1$
		IAttribute score = fServer.findAttribute(fArea, "com.ibm.team.workitem.attribute.voting.score", null); //$NON-NLS-1$
		IContributorHandle me = fServer.getAuditableCommon().getUser();
		// This is a handle for a freshly generated UUID, so it names no stored contributor.
		IContributorHandle other = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		// a new task carries the voting attributes: the first vote after its creation gives the score
		IWorkItem voted = save(create("task", "Voted")); //$NON-NLS-1$ //$NON-NLS-2$
		voted.setValue(voters, Arrays.asList(me));
		// String.valueOf compares the score without depending on the numeric type the attribute
		// returns.
		assertEquals("1", String.valueOf(save(voted).getValue(score))); //$NON-NLS-1$
		IWorkItem task = create("task", "Vote"); //$NON-NLS-1$ //$NON-NLS-2$
		task.setValue(voters, Arrays.asList(other));
		// This hand-set score is not kept. The server recomputes it from the voters, so it becomes
		// 0 once the other's vote is dropped.
		task.setValue(score, Integer.valueOf(1));
		task = save(task);
		assertEquals(Collections.emptyList(), task.getValue(voters));
		assertEquals("0", String.valueOf(task.getValue(score))); //$NON-NLS-1$
		task.setValue(voters, Arrays.asList(me));
		task = save(task);
		assertEquals("1", String.valueOf(task.getValue(score))); //$NON-NLS-1$
		// the user's own vote (another handle of the user) copied into a new work item stays, the others' are dropped
		IWorkItem own = create("task", "Own vote"); //$NON-NLS-1$ //$NON-NLS-2$
		// A second handle with the user's item id still counts as the user's vote, so votes are
		// matched by item id. Only the other's vote is dropped, which leaves a score of 1.
		own.setValue(voters, Arrays.asList(IContributor.ITEM_TYPE.createItemHandle(me.getItemId(), null), other));
		assertEquals("1", String.valueOf(save(own).getValue(score))); //$NON-NLS-1$
		// The stored task holds only the user's vote, so adding another user's vote in the same
		// save is refused.
		task.setValue(voters, Arrays.asList(me, other));
		assertRefused("Users can only add or remove their own vote.", task); //$NON-NLS-1$
		// The same user twice in the list is refused, even though the user already voted.
		task.setValue(voters, Arrays.asList(me, me));
		assertRefused("A user cannot vote more than once.", task); //$NON-NLS-1$
		// The refused saves stored nothing, so the task is still based on its last stored state.
		// Removing the only vote brings the score back to 0.
		task.setValue(voters, Collections.emptyList());
		assertEquals("0", String.valueOf(save(task).getValue(score))); //$NON-NLS-1$
	}

	/** Work items of a category get the project area as context, or its team area once it has read access; an explicit public context stays. The initialized root category is the unassigned one. */
	@Test
	public void readAccessOfTheCategoryGivesTheContext() throws Exception {
		// The category that create() assigns is the project area's unassigned category.
		assertTrue(root().sameItemId(fServer.findUnassignedCategory(fArea, ICategory.FULL_PROFILE, null)));
		// Without read access on the category, the new work item's context is the project area.
		assertEquals(fArea.getItemId(), save(create("defect", "Open")).getContextId()); //$NON-NLS-1$ //$NON-NLS-2$
		CategoryImpl restricted = (CategoryImpl) root().getWorkingCopy();
		restricted.setReadAccessEnabled(true);
		restricted.getTeamAreas().add(fTeamArea);
		// This restricts the shared root category for every test that runs later. The other tests
		// here do not check contexts.
		fServer.saveCategory(restricted, null);
		IWorkItem defect = save(create("defect", "Restricted")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(fTeamArea.getItemId(), defect.getContextId());
		// A context set explicitly by the caller is kept and not replaced by the category's team
		// area.
		defect.setContextId(IContext.PUBLIC);
		assertEquals(IContext.PUBLIC, save(defect).getContextId());
	}

	/** The plug-in turns approval dates on for defects: a decided approval of a new defect and its descriptor are dated, a pending one is not. */
	@Test
	public void approvalDates() throws Exception {
		IWorkItem defect = create("defect", "Reviewed"); //$NON-NLS-1$ //$NON-NLS-2$
		IApprovals approvals = defect.getApprovals();
		for (String name : new String[] { "Approved", "Pending" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IApproval approval = approvals.createApproval(approvals.createDescriptor(WorkItemApprovals.REVIEW_TYPE.getIdentifier(), name), fServer.getAuditableCommon().getUser());
			if (name.equals("Approved")) //$NON-NLS-1$
				((Approval) approval).setStateIdentifier(WorkItemApprovals.APPROVED_STATE.getIdentifier());
			approvals.add(approval);
		}
		// save() returns the stored item, so any dates it carries were set during the save.
		for (IApproval approval : save(defect).getApprovals().getContents()) {
			boolean approved = approval.getDescriptor().getName().equals("Approved"); //$NON-NLS-1$
			assertEquals(approved, ((Approval) approval).getStateDate() != null);
			// The descriptor is dated only when its approval was decided.
			assertEquals(approved, ((ApprovalDescriptor) approval.getDescriptor()).getCumulativeStateDate() != null);
		}
	}

	/**
	 * The save must throw with exactly this message. A save that returns normally, even with an
	 * error status, fails the test.
	 */
	private static void assertRefused(String message, IWorkItem workItem) throws Exception {
		try {
			fServer.saveWorkItem2(workItem, null, null);
			fail("saved: " + message); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
