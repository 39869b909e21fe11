/*
 * Builds JavaMail Message objects by parsing MIME text stored as resource files in the
 * com.ibm.team.workitem.service bundle. Each public static method passes one fixed resource path
 * to getMessage, which locates the file, opens a stream, parses it into a MimeMessage and closes
 * the stream. There is no instance state.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.repository.common.FileLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.eclipse.core.runtime.Path;

/**
 * Loads canned mail replies from the bundle's resources.
 */
public class MockMessageReply {
    /**
     * These paths are relative to the bundle root and are resolved through FileLocator.find, not
     * through the class loader.
     */
    private static final String LOTUS_MENTION_REPLY = "resources/mailimporter/Lotus_mention.txt"; //$NON-NLS-1$
    private static final String LOTUS_APPROVE_REPLY = "resources/mailimporter/Lotus_approval.txt"; //$NON-NLS-1$
    private static final String LOTUS_CHANGE_NOTIFICATION_REPLY = "resources/mailimporter/Lotus_change_notification.txt"; //$NON-NLS-1$
    private static final String GMAIL_MENTION_REPLY = "resources/mailimporter/Gmail_mention.txt"; //$NON-NLS-1$
    private static final String GMAIL_APPROVE_REPLY = "resources/mailimporter/Gmail_approval.txt"; //$NON-NLS-1$
    private static final String GMAIL_CHANGE_NOTIFICATION_REPLY = "resources/mailimporter/Gmail_change_notification.txt"; //$NON-NLS-1$

    private static Message getMessage(String filePath) throws MessagingException, IOException {
        URL url = FileLocator.find("com.ibm.team.workitem.service", new Path(filePath)); //$NON-NLS-1$
        URLConnection stream = url.openConnection();
        InputStream is = null;
        MimeMessage messageReceived = null;
        // getDefaultInstance returns the process-wide default session, so the empty Properties
        // only matter on the first call that creates it; parsing a stored message needs no server
        // settings.
        Session mailSession = Session.getDefaultInstance(new Properties());
        try {
            is = stream.getInputStream();
            // The MimeMessage constructor reads and parses the message from the stream, so the
            // stream can be closed before the message is returned.
            messageReceived = new MimeMessage(mailSession, is);
        } finally {
            // is stays null if getInputStream throws, and the guard keeps a second exception from
            // hiding the first.
            if (is != null) {
                is.close();
            }
        }

        return messageReceived;
    }

    public static Message mockLotusMentionReply() throws MessagingException, IOException {
        return getMessage(LOTUS_MENTION_REPLY);
    }

    public static Message mockLotusApprovalReply() throws MessagingException, IOException {
        return getMessage(LOTUS_APPROVE_REPLY);
    }

    public static Message mockLotusChangeNotificationReply() throws MessagingException, IOException {
        return getMessage(LOTUS_CHANGE_NOTIFICATION_REPLY);
    }

    public static Message mockGmailMentionReply() throws MessagingException, IOException {
        return getMessage(GMAIL_MENTION_REPLY);
    }

    public static Message mockGmailApprovalReply() throws MessagingException, IOException {
        return getMessage(GMAIL_APPROVE_REPLY);
    }

    public static Message mockGmailChangeNotificationReply() throws MessagingException, IOException {
        return getMessage(GMAIL_CHANGE_NOTIFICATION_REPLY);
    }
}
