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
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * The seed's process configuration lists the e-signature precondition for work item saves of
 * defects (attribute severity.note): the start runs ESigAdvisor inside IWorkItemServer's save.
 */
public class AdvisorStartTest {

	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	@Test
	public void unsignedChangeOfASignedAttributeIsRefusedAndAnUnrelatedSavePasses() throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		IProjectArea area = null;
		for (IProcessArea each : process.findProcessAreas(null, null, null))
			if (each instanceof IProjectArea)
				area = (IProjectArea) each;
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Signed")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		IStatus status = server.saveWorkItem2(workItem, null, null);
		assertTrue(status.getMessage(), status.isOK());

		IWorkItem copy = (IWorkItem) server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
		IAttribute note = server.findAttribute(area, "severity.note", null); //$NON-NLS-1$
		copy.setValue(note, "urgent"); //$NON-NLS-1$
		try {
			status = server.saveWorkItem2(copy, null, null);
			fail("saved without signature: " + status); //$NON-NLS-1$
		} catch (TeamOperationCanceledException e) {
			assertEquals("Electronic signature required for attribute Severity Note", e.getReport().getInfos()[0].getSummary()); //$NON-NLS-1$
		}
		assertEquals(null, server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getValue(note));
	}
}
