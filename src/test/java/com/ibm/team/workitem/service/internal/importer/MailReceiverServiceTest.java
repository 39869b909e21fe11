package com.ibm.team.workitem.service.internal.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The mail importer job: MailReceiverService reads the messages of a POP3 account on a local
 * mail server, adds each as a comment to the work item named in its subject, and answers the
 * ones it refuses with an error mail to the sender.
 */
public class MailReceiverServiceTest {

	private static final String USERS = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:rtc_cm='http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/'>" //$NON-NLS-1$
			+ "<rtc_cm:User rdf:resource='http://repo/users/alice'><rtc_cm:emailAddress>alice@example.com</rtc_cm:emailAddress></rtc_cm:User></rdf:RDF>"; //$NON-NLS-1$
	private static final String ENABLED = "<config><entry><id>enableMailImporter</id><value>true</value></entry></config>"; //$NON-NLS-1$

	private GreenMail fMailServer;
	private final List<String> fSent = new ArrayList<String>();
	private final List<String> fComments = new ArrayList<String>();
	private MailReceiverService fService;

	@Before
	public void setUp() throws Exception {
		fMailServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(), //$NON-NLS-1$
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort() }); //$NON-NLS-1$
		fMailServer.start();
		fMailServer.setUser("importer@localhost", "importer", "secret"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fService = new MailReceiverService();
		fService.setConfigProperty("receivemail.enabled", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		fService.setConfigProperty("receivemail.pop.server", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		fService.setConfigProperty("receivemail.pop.server.port", String.valueOf(fMailServer.getPop3().getPort())); //$NON-NLS-1$
		fService.setConfigProperty("receivemail.pop.server.user", "importer"); //$NON-NLS-1$ //$NON-NLS-2$
		fService.setConfigProperty("receivemail.pop.server.password", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
		fService.setConfigProperty("receivemail.import.repository.url", "http://repo/"); //$NON-NLS-1$ //$NON-NLS-2$
		fService.setRequiredService(IHttpService.class, fake(IHttpService.class, (m, a) -> fake(IHttpClient.class, (m2, a2) -> response((String) a2[0]))));
		fService.setRequiredService(IContributorService.class, fake(IContributorService.class,
				(m, a) -> "http://repo/users/alice".equals(a[0]) ? fake(IContributorHandle.class, (m2, a2) -> UUID.valueOf("_alice")) : null)); //$NON-NLS-1$ //$NON-NLS-2$
		fService.setRequiredService(IMailerService.class, fake(IMailerService.class, (m, a) -> {
			if (m.equals("sendMail")) //$NON-NLS-1$
				fSent.add(a[1] + "|" + a[2] + "|" + a[3]); //$NON-NLS-1$ //$NON-NLS-2$
			return "workitems@localhost"; //$NON-NLS-1$
		}));
		IComments comments = fake(IComments.class, (m, a) -> {
			if (m.equals("createComment")) //$NON-NLS-1$
				fComments.add(((XMLString) a[1]).getXMLText());
			return null;
		});
		IWorkItem[] item = new IWorkItem[1];
		item[0] = fake(IWorkItem.class, (m, a) -> m.equals("getComments") ? comments : item[0]); //$NON-NLS-1$
		fService.setRequiredService(IWorkItemServer.class, fake(IWorkItemServer.class, (m, a) -> {
			if (m.equals("findWorkItemById")) //$NON-NLS-1$
				return ((Integer) a[0]).intValue() == 42 ? item[0] : null;
			return Status.OK_STATUS;
		}));
	}

	@After
	public void tearDown() {
		fMailServer.stop();
	}

	@Test
	public void replyBecomesCommentOfWorkItemInSubject() throws Exception {
		deliver("alice@example.com", "Re: Work item (42) Broken build", "Fixed now.\n\nOn Monday importer@localhost wrote:\n> old text\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fService.receiveMail();
		assertEquals("[Fixed now.]", fComments.toString()); //$NON-NLS-1$
		assertEquals(0, fSent.size());
		fService.receiveMail(); // the message was deleted once read
		assertEquals(1, fComments.size());
	}

	@Test
	public void mailWithoutWorkItemIdIsRefused() throws Exception {
		deliver("alice@example.com", "Hello", "Some text"); //$NON-NLS-1$ //$NON-NLS-2$
		fService.receiveMail();
		assertEquals(0, fComments.size());
		assertEquals(1, fSent.size());
		assertTrue(fSent.get(0), fSent.get(0).startsWith("alice@example.com|Re: Hello|" + Messages.getString("MailReceiverService.ERROR_NO_WORKITEM_ID_FOUND"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void mailOfUnknownSenderIsRefused() throws Exception {
		deliver("mallory@example.com", "Re: (42) Broken build", "Let me in"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fService.receiveMail();
		assertEquals(0, fComments.size());
		assertEquals("[mallory@example.com|Re: Re: (42) Broken build|" + Messages.getString("MailReceiverService.ERROR_NOT_ALLOWED_TO_USE_MAIL_IMPORTER") + "]", fSent.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void deliver(String from, String subject, String text) throws Exception {
		MimeMessage message = new MimeMessage(fMailServer.getSmtp().createSession());
		message.setFrom(new InternetAddress(from));
		message.setRecipients(javax.mail.Message.RecipientType.TO, "importer@localhost"); //$NON-NLS-1$
		message.setSubject(subject);
		message.setText(text);
		javax.mail.Transport.send(message);
	}

	private IHttpClient.IResponse response(String url) {
		String body = url.endsWith("/oslc/users.xml") ? USERS : ENABLED; //$NON-NLS-1$
		return fake(IHttpClient.IResponse.class, (m, a) -> m.equals("getStatusCode") ? Integer.valueOf(200) //$NON-NLS-1$
				: new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args));
	}
}
