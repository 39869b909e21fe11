/*
 * Checks that enabling read access on a category moves its work items' context from the project
 * area to the category's team area, and that the read permissions task logs how many it updated.
 * The test finds both areas, files a defect under the category, saves the restricted category
 * while System.err is captured, then reads the work item and the captured log.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.workitem.common.internal.model.impl.CategoryImpl;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Enabling read access on a category through the start queues the read permissions task, which
 * gives the category's work items the context of its team area and logs how many it updated.
 */
public class UpdateReadPermissionsTaskTest extends HostTests {

	@Test
	public void workItemsOfACategoryWithReadAccessGetItsTeamAreaAsContext() throws Exception {
		// Every area that is not the project area is cast to ITeamArea, and the last one listed is
		// used.
		IProjectArea projectArea = null;
		ITeamArea teamArea = null;
		for (IProcessArea area : ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null)) {
			if (area instanceof IProjectArea)
				projectArea = (IProjectArea) area;
			else
				teamArea = (ITeamArea) area;
		}
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		ICategory root = null;
		// root becomes the last listed category that is a CategoryImpl.
		for (ICategory category : server.findCategories(projectArea, ICategory.FULL_PROFILE, null))
			if (category instanceof CategoryImpl)
				root = category;
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Secret")); //$NON-NLS-1$
		workItem.setCategory(root);
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		// Before read access is enabled, the context is the project area.
		assertEquals(projectArea.getItemId(), server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getContextId());

		CategoryImpl restricted = (CategoryImpl) root.getWorkingCopy();
		restricted.setReadAccessEnabled(true);
		restricted.getTeamAreas().add(teamArea);
		// System.err is swapped for a buffer during the save so the task's log line can be read;
		// the finally restores it even if saveCategory throws.
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(log, true));
		try {
			server.saveCategory(restricted, null);
		} finally {
			System.setErr(err);
		}
		// The check relies on the task having finished by the time saveCategory returns.
		assertEquals(teamArea.getItemId(), server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getContextId());
		// Only the one defect filed above is expected in root, hence the count 1.
		assertTrue(log.toString(), log.toString().contains("Updated the read permissions of 1 work items in category " + root.getItemId().getUuidValue() + ".")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
