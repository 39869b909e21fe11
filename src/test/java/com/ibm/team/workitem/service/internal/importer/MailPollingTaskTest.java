package com.ibm.team.workitem.service.internal.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The mail importer as the start runs it: the polling task reads the importer's POP3 account on the
 * start's mail server, adds a reply to a work item's notification as a comment to that work item,
 * and answers the messages that it refuses with an error mail to their sender.
 */
public class MailPollingTaskTest {

	private static final String IMPORTER = "workitems@localhost"; //$NON-NLS-1$
	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		// the README's settings: the start's own POP3 account of the notifications' sender, polled every second here
		System.setProperty("receivemail.enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("receivemail.pop.server.user", IMPORTER); //$NON-NLS-1$
		System.setProperty("receivemail.pop.server.password", IMPORTER); //$NON-NLS-1$
		System.setProperty("fixedDelay", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		fHost = HostTests.start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
		System.clearProperty("receivemail.enabled"); //$NON-NLS-1$
		System.clearProperty("receivemail.pop.server.user"); //$NON-NLS-1$
		System.clearProperty("receivemail.pop.server.password"); //$NON-NLS-1$
		System.clearProperty("fixedDelay"); //$NON-NLS-1$
	}

	@Test
	public void refusedMailsAreAnsweredWithTheirError() throws Exception {
		GreenMail server = fHost.getMailHost().getServer();
		int before = server.getReceivedMessages().length;
		deliver("jdoe@localhost", "Hello", "No work item named here"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		deliver("mallory@example.com", "Re: (1) Broken build", "Let me in"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fHost.runTask("MailPollingTask"); //$NON-NLS-1$
		assertEquals(Messages.getString("MailReceiverService.ERROR_NOT_ALLOWED_TO_USE_MAIL_IMPORTER"), GreenMailUtil.getBody(answer(server, "mallory@example.com")).trim()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(GreenMailUtil.getBody(answer(server, "jdoe@localhost")).startsWith(Messages.getString("MailReceiverService.ERROR_NO_WORKITEM_ID_FOUND"))); //$NON-NLS-1$ //$NON-NLS-2$
		fHost.runTask("MailPollingTask"); // the read messages were deleted: no second answer //$NON-NLS-1$
		Thread.sleep(500);
		assertEquals(before + 2, server.getReceivedMessages().length);
	}

	/** A message that the parser throws on (its charset is unknown) is logged and deleted, and the message after it is still read and answered. */
	@Test
	public void unreadableMailIsDroppedAndTheNextIsRead() throws Exception {
		GreenMail server = fHost.getMailHost().getServer();
		MimeMessage unreadable = new MimeMessage(server.getSmtp().createSession());
		unreadable.setFrom(new InternetAddress("jdoe@localhost")); //$NON-NLS-1$
		unreadable.setRecipients(Message.RecipientType.TO, IMPORTER);
		unreadable.setSubject("Unreadable"); //$NON-NLS-1$
		unreadable.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource("text".getBytes(StandardCharsets.US_ASCII), "text/plain; charset=x-unknown"))); //$NON-NLS-1$ //$NON-NLS-2$
		Transport.send(unreadable);
		deliver("jdoe@localhost", "After the unreadable one", "No work item named here"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fHost.runTask("MailPollingTask"); //$NON-NLS-1$
		assertTrue(GreenMailUtil.getBody(answer(server, "Re: After the unreadable one", "jdoe@localhost")).startsWith(Messages.getString("MailReceiverService.ERROR_NO_WORKITEM_ID_FOUND"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fHost.runTask("MailPollingTask"); //$NON-NLS-1$
		assertEquals(0, server.getManagers().getImapHostManager().getInbox(server.getUserManager().getUserByEmail(IMPORTER)).getMessageCount());
	}

	@Test
	public void replyToANotificationBecomesACommentOfItsWorkItem() throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = null;
		area = HostTests.projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Broken build 99: linker (v2)")); // a number in the title names no work item, nor does "(v2)" //$NON-NLS-1$
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		enableImporter(workItem.getCreator());

		String subject = "Defect " + workItem.getId() + ": Broken build 99: linker (v2)"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(subject, answer(fHost.getMailHost().getServer(), "Defect", "jdoe@localhost").getSubject()); // the notification, sent on the start's schedule //$NON-NLS-1$ //$NON-NLS-2$
		deliver("jdoe@localhost", "Re: " + subject, "Fixed it, café.\n\nOn Monday " + IMPORTER + " wrote:\n> " + subject); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<IComment> comments = null; // the start's polling reads the reply, with no call by hand
		for (int i = 0; i < 100 && (comments == null || comments.isEmpty()); i++, Thread.sleep(100))
			comments = Arrays.asList(server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getComments().getContents());
		assertEquals(1, comments.size());
		assertEquals("Fixed it, café.", comments.get(0).getHTMLContent().getPlainText()); //$NON-NLS-1$
	}

	/** The contributor turns the importer on for himself through the work item REST service. */
	private static void enableImporter(IContributorHandle contributor) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(fHost.getPublicUri() + "service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/contributorMailConfig").openConnection(); //$NON-NLS-1$
		post.setRequestMethod("POST"); //$NON-NLS-1$
		post.setDoOutput(true);
		post.getOutputStream().write(("uuid=" + contributor.getItemId().getUuidValue() + "&configuration=" //$NON-NLS-1$ //$NON-NLS-2$
				+ URLEncoder.encode("{\"children\":[{\"id\":\"global\",\"children\":[{\"id\":\"enableMailImporter\",\"value\":true}]}]}", "UTF-8")).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, post.getResponseCode());
	}

	/** Saves the work item, replies from that address with the content to the mail to it whose subject begins with the prefix, and answers the comment that the reply became. */
	private static String reply(IWorkItemServer server, IWorkItem workItem, String from, String prefix, Object content) throws Exception {
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		int before = workItem.getComments().getContents().length;
		deliver(from, "Re: " + answer(fHost.getMailHost().getServer(), prefix, from).getSubject(), content); //$NON-NLS-1$
		IComment[] comments = null;
		for (int i = 0; i < 100 && (comments == null || comments.length == before); i++, Thread.sleep(100))
			comments = server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getComments().getContents();
		return comments[comments.length - 1].getHTMLContent().getPlainText();
	}

	@Test
	public void replyToAMentionBecomesACommentOfItsWorkItem() throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = HostTests.create(server, HostTests.projectArea(fHost), "task", "Mentioned"); //$NON-NLS-1$ //$NON-NLS-2$
		enableImporter(workItem.getCreator());
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("Have a look, @jdoe"))); //$NON-NLS-1$
		assertEquals("Replied", reply(server, workItem, "jdoe@localhost", "You were mentioned", "Replied")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void replyToAnApprovalMailBecomesACommentOfItsWorkItem() throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = HostTests.create(server, HostTests.projectArea(fHost), "task", "Reviewed"); //$NON-NLS-1$ //$NON-NLS-2$
		IContributorHandle jroe = ((IContributorService) fHost.getService(IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		enableImporter(jroe);
		workItem.getApprovals().add(workItem.getApprovals().createApproval(workItem.getApprovals().createDescriptor(WorkItemApprovals.REVIEW_TYPE.getIdentifier(), "Step 1: design"), jroe)); //$NON-NLS-1$
		assertEquals("Replied", reply(server, workItem, "jroe@localhost", "Task " + workItem.getId() + ": New review Step 1: design", "Replied")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** A reply written as HTML with a log file attached (multipart/mixed holding multipart/alternative) becomes a comment of its text alone. */
	@Test
	public void replyWithAnAttachmentBecomesACommentOfItsText() throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = HostTests.create(server, HostTests.projectArea(fHost), "task", "Attached"); //$NON-NLS-1$ //$NON-NLS-2$
		enableImporter(workItem.getCreator());
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("Send the log, @jdoe"))); //$NON-NLS-1$
		MimeMultipart text = new MimeMultipart("alternative"); //$NON-NLS-1$
		MimeBodyPart plain = new MimeBodyPart(), html = new MimeBodyPart(), log = new MimeBodyPart();
		plain.setText("Here it is."); //$NON-NLS-1$
		html.setContent("<p>Here it is.</p>", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
		text.addBodyPart(plain);
		text.addBodyPart(html);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(text);
		log.setText("ERROR: linker failed"); //$NON-NLS-1$
		log.setFileName("build.log"); //$NON-NLS-1$
		log.setDisposition(Part.ATTACHMENT);
		assertEquals("Here it is.", reply(server, workItem, "jdoe@localhost", "You were mentioned in Task " + workItem.getId() + ":", new MimeMultipart(body, log))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The answer to that address, waited for (the mail server delivers it after the task ends). */
	private static Message answer(GreenMail server, String to) throws Exception {
		return answer(server, "Re: ", to); //$NON-NLS-1$
	}

	private static Message answer(GreenMail server, String prefix, String to) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (MimeMessage message : server.getReceivedMessages())
				if (message.getSubject().startsWith(prefix) && to.equals(message.getAllRecipients()[0].toString())) //$NON-NLS-1$
					return message;
		throw new AssertionError("no answer to " + to); //$NON-NLS-1$
	}

	/** A text is sent as a western mail client writes it, a multipart as it is. */
	private static void deliver(String from, String subject, Object content) throws Exception {
		MimeMessage message = new MimeMessage(fHost.getMailHost().getServer().getSmtp().createSession());
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, IMPORTER);
		message.setSubject(subject);
		if (content instanceof MimeMultipart)
			message.setContent((MimeMultipart) content);
		else
			message.setText((String) content, "ISO-8859-1"); //$NON-NLS-1$
		Transport.send(message);
	}
}
