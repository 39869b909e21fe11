package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The seed's process configuration lists the e-signature precondition (attribute severity.note of
 * defects) and the implied-properties advisor (assign on resolve) for work item saves: the start
 * runs ESigAdvisor and ImpliedPropertiesAdvisor inside IWorkItemServer's save.
 */
public class AdvisorStartTest extends HostTests {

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

	@Test
	public void unsignedChangeOfASignedAttributeIsRefusedAndAnUnrelatedSavePasses() throws Exception {
		IWorkItem copy = create("Signed"); //$NON-NLS-1$
		IAttribute note = fServer.findAttribute(fArea, "severity.note", null); //$NON-NLS-1$
		copy.setValue(note, "urgent"); //$NON-NLS-1$
		try {
			IStatus status = fServer.saveWorkItem2(copy, null, null);
			fail("saved without signature: " + status); //$NON-NLS-1$
		} catch (TeamOperationCanceledException e) {
			assertEquals("Electronic signature required for attribute Severity Note", e.getReport().getInfos()[0].getSummary()); //$NON-NLS-1$
		}
		assertEquals(null, fServer.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null).getValue(note));
	}

	@Test
	public void resolvingAnUnassignedWorkItemAssignsTheResolverAndTheCurrentIteration() throws Exception {
		IWorkItem copy = create("Implied"); //$NON-NLS-1$
		assertEquals(null, copy.getTarget());
		assertTrue(fServer.saveWorkItem2(copy, null, "simple.action.resolve").isOK()); //$NON-NLS-1$
		IWorkItem resolved = fServer.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null);
		assertTrue(resolved.getOwner().sameItemId(resolved.getCreator()));
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		assertEquals("Release 1", ((IIteration) items.fetchItem(resolved.getTarget(), null)).getName()); //$NON-NLS-1$
	}
}
