package com.ibm.team.workitem.service.internal.save.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * A work item save through the started host makes change events (WorkItemPostSaveTask); the
 * scheduled mail notifier task renders them with the default templates and mails the subscribers
 * through the host's mail server.
 */
public class MailNotifierTaskTest {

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
	public void aSavedWorkItemIsMailedToItsSubscriberOnTheNextRun() throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = null;
		for (IProcessArea each : ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null))
			if (each instanceof IProjectArea)
				area = (IProjectArea) each;
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Mailed")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5); // change events after the latch
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		MimeMessage[] received = fHost.getMailHost().getServer().getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Defect " + workItem.getId() + ": Mailed", received[0].getSubject()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("jdoe@localhost", received[0].getAllRecipients()[0].toString()); //$NON-NLS-1$
		assertTrue(String.valueOf(received[0].getContent()), String.valueOf(received[0].getContent()).contains("Changed by Jane Doe for Jane Doe")); //$NON-NLS-1$
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		assertEquals(1, fHost.getMailHost().getServer().getReceivedMessages().length);
	}
}
