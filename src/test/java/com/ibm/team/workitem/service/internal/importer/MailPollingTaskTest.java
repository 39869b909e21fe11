package com.ibm.team.workitem.service.internal.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.service.host.HostMain;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The mail importer as the start runs it: the polling task reads the importer's POP3 account on the
 * start's mail server and answers the messages that it refuses with an error mail to their sender.
 */
public class MailPollingTaskTest {

	private static final String IMPORTER = "workitems@localhost"; //$NON-NLS-1$
	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		System.setProperty("receivemail.enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("receivemail.pop.server.user", "workitems"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("receivemail.pop.server.password", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
		fHost.getMailHost().addMailbox(IMPORTER, "workitems", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
		System.clearProperty("receivemail.enabled"); //$NON-NLS-1$
		System.clearProperty("receivemail.pop.server.user"); //$NON-NLS-1$
		System.clearProperty("receivemail.pop.server.password"); //$NON-NLS-1$
	}

	@Test
	public void refusedMailsAreAnsweredWithTheirError() throws Exception {
		GreenMail server = fHost.getMailHost().getServer();
		deliver("jdoe@localhost", "Hello", "No work item named here"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		deliver("mallory@example.com", "Re: (1) Broken build", "Let me in"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fHost.runTask("MailPollingTask"); //$NON-NLS-1$
		assertEquals(Messages.getString("MailReceiverService.ERROR_NOT_ALLOWED_TO_USE_MAIL_IMPORTER"), GreenMailUtil.getBody(answer(server, "mallory@example.com")).trim()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(GreenMailUtil.getBody(answer(server, "jdoe@localhost")).startsWith(Messages.getString("MailReceiverService.ERROR_NO_WORKITEM_ID_FOUND"))); //$NON-NLS-1$ //$NON-NLS-2$
		fHost.runTask("MailPollingTask"); // the read messages were deleted: no second answer //$NON-NLS-1$
		Thread.sleep(500);
		assertEquals(2, server.getReceivedMessages().length);
	}

	/** The answer to that address, waited for (the mail server delivers it after the task ends). */
	private static Message answer(GreenMail server, String to) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (MimeMessage message : server.getReceivedMessages())
				if (message.getSubject().startsWith("Re: ") && to.equals(message.getAllRecipients()[0].toString())) //$NON-NLS-1$
					return message;
		throw new AssertionError("no answer to " + to); //$NON-NLS-1$
	}

	private static void deliver(String from, String subject, String text) throws Exception {
		MimeMessage message = new MimeMessage(fHost.getMailHost().getServer().getSmtp().createSession());
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, IMPORTER);
		message.setSubject(subject);
		message.setText(text);
		Transport.send(message);
	}
}
