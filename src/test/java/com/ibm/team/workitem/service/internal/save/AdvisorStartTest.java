package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * The seed's process configuration lists the e-signature precondition (attribute severity.note of
 * defects) and the implied-properties advisor (assign on resolve) for work item saves: the start
 * runs ESigAdvisor and ImpliedPropertiesAdvisor inside IWorkItemServer's save.
 */
public class AdvisorStartTest {

	private static HostMain fHost;
	private static IWorkItemServer fServer;
	private static IProjectArea fArea;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		for (IProcessArea each : ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null))
			if (each instanceof IProjectArea)
				fArea = (IProjectArea) each;
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	private static IWorkItem create(String summary) throws Exception {
		IWorkItem workItem = fServer.createWorkItem2(fServer.findWorkItemType(fArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0));
		IStatus status = fServer.saveWorkItem2(workItem, null, null);
		assertTrue(status.getMessage(), status.isOK());
		return (IWorkItem) fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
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
