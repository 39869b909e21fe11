// Stand-in for the host platform's mail server and mailer, behind IMailerService: a GreenMail server on
// 127.0.0.1 takes the mail the service sends over SMTP and serves mailboxes over IMAP and POP3 for the
// mail importer. Ports come from the system properties host.smtp.port, host.imap.port and
// host.pop3.port, else free ports are taken. Note for other developers: the service reaches this class
// through PlatformProxy by method name and parameters; add a public method here (add only) when a
// caller needs one, and do not make this class implement the interface.
package com.ibm.team.repository.service.host;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailHost {

	private static final String HOST = "127.0.0.1"; //$NON-NLS-1$
	private static final String SENDER = "workitems@localhost"; //$NON-NLS-1$

	private final GreenMail fServer;

	public MailHost() {
		fServer = new GreenMail(new ServerSetup[] { setup("host.smtp.port", ServerSetup.PROTOCOL_SMTP), //$NON-NLS-1$
				setup("host.imap.port", ServerSetup.PROTOCOL_IMAP), setup("host.pop3.port", ServerSetup.PROTOCOL_POP3) }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static ServerSetup setup(String property, String protocol) {
		ServerSetup setup = new ServerSetup(Integer.getInteger(property, 0), HOST, protocol);
		return setup.getPort() == 0 ? setup.dynamicPort() : setup;
	}

	void start() {
		fServer.start();
	}

	void stop() {
		fServer.stop();
	}

	/** The mail server, for its ports, users and received messages. */
	public GreenMail getServer() {
		return fServer;
	}

	/** Opens a mailbox on the server: mail to the address is kept for the login, read over IMAP or POP3. */
	public void addMailbox(String address, String login, String password) {
		fServer.setUser(address, login, password);
	}

	/**
	 * Mail is always on in this stub, unlike the platform's mailer, which reports whether mail is
	 * set up in the server's configuration.
	 */
	public boolean isMailEnabled() {
		return true;
	}

	public String getDefaultSender() {
		return SENDER;
	}

	public void sendMail(Object sender, String to, String subject, String content, Object cc) throws MessagingException {
		MimeMessage message = message(sender, to, subject, cc);
		message.setText(content, "UTF-8"); //$NON-NLS-1$
		Transport.send(message);
	}

	public void sendMultipartMail(Object sender, String to, String subject, Multipart content, Object cc) throws MessagingException {
		MimeMessage message = message(sender, to, subject, cc);
		message.setContent(content);
		Transport.send(message);
	}

	private MimeMessage message(Object sender, String to, String subject, Object cc) throws MessagingException {
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", HOST); //$NON-NLS-1$
		properties.setProperty("mail.smtp.port", String.valueOf(fServer.getSmtp().getPort())); //$NON-NLS-1$
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(new InternetAddress(sender == null ? SENDER : sender.toString()));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && cc.toString().length() > 0)
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc.toString()));
		message.setSubject(subject, "UTF-8"); //$NON-NLS-1$
		message.setSentDate(new Date());
		return message;
	}
}
