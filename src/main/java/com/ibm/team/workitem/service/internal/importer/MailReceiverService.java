package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class is responsible to receive work item comments by email via a POP3 connection and merges them to the 
 * original work item. It extends the {@link AbstractService} class.
 *
 */
public class MailReceiverService extends AbstractService implements IMailReceiverService {

    private static final String CONFIG_PROPERTY_PREFIX = "receivemail."; //$NON-NLS-1$
    
    private static final String CONFIG_PROPERTY_RECEIVE_MAIL_ENABLED = CONFIG_PROPERTY_PREFIX + "enabled"; //$NON-NLS-1$

    private static final String CONFIG_PROPERTY_POP_SERVER = CONFIG_PROPERTY_PREFIX + "pop.server"; //$NON-NLS-1$

    private static final String CONFIG_PROPERTY_POP_SERVER_PORT = CONFIG_PROPERTY_PREFIX + "pop.server.port"; //$NON-NLS-1$

    private static final String CONFIG_PROPERTY_POP_USER = CONFIG_PROPERTY_PREFIX + "pop.server.user"; //$NON-NLS-1$

    private static final String CONFIG_PROPERTY_POP_PASSWORD = CONFIG_PROPERTY_PREFIX + "pop.server.password"; //$NON-NLS-1$

    private static final String CONFIG_PROPERTY_USE_SSL = CONFIG_PROPERTY_PREFIX + "pop.server.usessl"; //$NON-NLS-1$
    
    /* URL of the server this importer should use to get data from */
    private static final String CONFIG_PROPERTY_IMPORT_REPOSITORY_URL = CONFIG_PROPERTY_PREFIX + "import.repository.url"; //$NON-NLS-1$
    
    /**
     * Protocol using plaintext by POP3
     */
    private static final String PROTOCOL_POP3 = "pop3"; //$NON-NLS-1$

    /**
     * Protocol using SSL via POP3 instead of plaintext.
     */
    private static final String PROTOCOL_POP3_SSL = "pop3s"; //$NON-NLS-1$

    /**
     * Factory class used to create SSL connections for POP3 via javax.net.
     */
    private static final String PROTOCOL_POP3_SSL_FACTORY = "javax.net.ssl.SSLSocketFactory"; //$NON-NLS-1$

    /**
     * Property of the used session to use for the socket factory.
     */
    private static final String PROTOCOL_POP3_SSL_PROP_SOCKET_FACTORY_CLASS =
            "mail.pop3.socketFactory.class"; //$NON-NLS-1$

    /**
     * Property to enable fallback to unencrypted POP3 connection in case SSL does not work. This property is always
     * disabled to ensure encrypted communication.
     */
    private static final String PROTOCOL_POP3_SSL_PROP_SOCKET_FACTORY_FALLBACK =
            "mail.pop3.socketFactory.fallback"; //$NON-NLS-1$

    /**
     * Property to set the POP3 port used during connections.
     */
    private static final String PROTOCOL_POP3_SSL_PROP_PORT = "mail.pop3.port"; //$NON-NLS-1$

    /**
     * Property of the used session to use for the socket factory port.
     */
    private static final String PROTOCOL_POP3_SSL_PROP_SOCKET_FACTORY_PORT =
            "mail.pop3.socketFactory.port"; //$NON-NLS-1$

    private static final String MAIL_FOLDER = "INBOX"; //$NON-NLS-1$

    private static final String MAIL_REPLY_TAG = "Re: "; //$NON-NLS-1$

    /**
     * Static, so the lock and running flag are shared by every instance of this service in the
     * process.
     */
    private static Object fJobLock = new Object();
    private static boolean fIsJobRunning;
    /**
     * Re-read from configuration on every check; an unset value counts as disabled.
     */
    private static Boolean fIsReceiveMailsEnabled;

    private Integer fPort;
    private String  fPopServer;
    private String  fUser;
    private String  fPassword;
    private String  fProtocol;
    private Session fSession;
    private boolean fIsInitialized;
    private String  fImportRepositoryUrl;

    /**
     * This method is triggered by {@link MailPollingTask}.
     * It fetches all mails from the POP mail account, parses them, imports the data, 
     * updates the work item and finally sends error messages, if any occur.
     * Needs to be synchronized with this service, to avoid calling this method multiple times at
     * once.
     */
    @Override
    public void receiveMail() {       
    	Store store = null;
    	Folder folder = null;
    	
        // Configuration is reloaded on every run, so changes apply at the next poll. Testing and
        // setting the running flag under one lock keeps two passes from overlapping.
        synchronized (fJobLock) {
        	fIsInitialized = initialize();
			if (fIsJobRunning || !isReceiveMailEnabled() || !fIsInitialized) {
                return;
            }
            fIsJobRunning = true;
        }
        try {
            
            store = connectToMailAccount();
            folder = openMailFolder(store);
            Message[] msgs = fetchMessages(folder);
            /* the inbox holds the messages: closing it (with expunge) deletes the ones marked as deleted */
            folder = msgs.length > 0 ? msgs[0].getFolder() : folder;

            // Returning here still runs the finally block; fetchMessages has already closed the
            // empty inbox.
            if (msgs.length == 0) {
            	/* no mails found */
            	return;
            }
            
            processMessages(msgs);
            
        } catch (MessagingException ex) {
            // An error ends only this pass. Messages already flagged as deleted are still removed
            // when the folder closes in finally, and the rest are fetched again next run.
            getLog().error(ex);
        } catch (Exception ex) {
            getLog().error(ex);
        } finally {
            // The inbox is closed with expunge while the store is still connected, and only then
            // is the store closed. The running flag is cleared last.
            synchronized (fJobLock) {
                closeMailFolder(folder);
            	disconnectFromMailAccount(store);
                fIsJobRunning = false;
            }
        }
    }

    /**
     * This method is called when the service is activated and loads the configuration.
     */
    @Override
    protected void activate() {
        super.activate();
        // Any result here is recomputed at the start of every receiveMail call.
        this.fIsInitialized = initialize();
    }

    /**
     * This method is called when the service is deactivated.
     */
    @Override
    protected void deactivate() {
    	// The session and credentials are cleared; a later receiveMail loads them again through
    	// initialize.
    	fSession = null;
    	fPopServer = null;
    	fUser = null;
    	fPassword = null;
        super.deactivate();
    }

    /**
     * This method opens a connection to the pop mail account.
     * If the specified user does not exist a MessagingException is thrown from the connect method.
     * @throws MessagingException if the connection cannot be established
     */
    protected Store connectToMailAccount() throws MessagingException {
    	/* without a configured port the protocol's default port (-1) is used */
    	URLName url = new URLName(this.fProtocol, this.fPopServer, this.fPort != null ? this.fPort.intValue() : -1, "", this.fUser, this.fPassword); //$NON-NLS-1$
    	Store store = fSession.getStore(url);
    	// connect() without arguments uses the host, port, user and password held by the URLName.
    	store.connect();
    	return store;
    }
    
    /**
     * This method closes the connection to the pop mail account.
     */
    protected void disconnectFromMailAccount(final Store store) {
    	// Close errors are ignored so that cleanup in finally never throws.
    	if(store != null && store.isConnected()) {
	    	try {
	    		store.close();
	    	} catch(MessagingException ex) {}
    	}	
    }
    
    /**
     * This method fetches all mail messages from the pop INBox mail folder.
     * @throws MessagingException if there is no default folder or no INBox mail folder found
     */
	protected Message[] fetchMessages(final Folder folder) throws MessagingException {
		if(folder == null) {
			throw new MessagingException(Messages.getString("MailReceiverService.ERROR_NO_DEFAULT_FOLDER")); //$NON-NLS-1$
		}
		// folder is the store's default root; INBOX is looked up beneath it.
		Folder inbox = folder.getFolder(MAIL_FOLDER);
		if (null == inbox) {
			throw new MessagingException(Messages.getString("MailReceiverService.ERROR_NO_POP_INBOX")); //$NON-NLS-1$
		}
		// READ_WRITE is needed so that messages can be flagged as deleted.
		inbox.open(Folder.READ_WRITE);
		Message[] msgs;
		try {
			msgs = inbox.getMessages();
		} catch (MessagingException ex) {
			// The caller reaches the inbox only through the returned messages, so on failure it
			// must be closed here.
			closeMailFolder(inbox);
			throw ex;
		}
		// With no messages, the caller has no msgs[0] through which to reach the inbox, so it is
		// closed here.
		if (msgs.length == 0) {
			closeMailFolder(inbox);
			if (getLog().isDebugEnabled()) {
				getLog().debug(Messages.getString("MailReceiverService.NO_MESSAGES_TO_RETRIEVE")); //$NON-NLS-1$
			}
		}
		return msgs;
	}
	
	/**
	 * This method parses the email messages, imports them into their work items and 
	 * marks them as deleted.
	 * @param messages the messages array of type jMail message
	 * @throws TeamRepositoryException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException 
	 * @throws RequestException may happen during importing 
	 * @throws MessagingException if the parsing of the mail went wrong
	 */
	protected void processMessages(Message[] messages) 
			throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException, 
			MailImporterException.RequestException, MessagingException {
		IHttpService httpService = (IHttpService)getService(IHttpService.class);
		MailImporter importer = new MailImporter(
				(IWorkItemServer)getService(IWorkItemServer.class), 
				httpService.getHttpClient(true),
				fImportRepositoryUrl);
		// The contributor mapping is fetched once per pass and shared by all messages.
		MailParser parser = new MailParser(importer.fetchMailContributorMapping(
				(IContributorService)getService(IContributorService.class)));
		for (int idx = 0; idx < messages.length; idx++) {
			Message message = messages[idx];
			Mail mail;
			try {
				mail = parser.parse(message);
			} catch (Exception ex) {
				// A message that cannot be parsed is logged and deleted without any reply to its
				// sender.
				getLog().error(ex);
				deleteMessage(message);
				continue;
			}
			// If sending an error reply throws, the loop stops and this message stays unflagged
			// until the next run.
			importMail(mail, importer);
			deleteMessage(message);
		}
	}
	
	/**
	 * This method tries to update the work item of the mail. Further, it checks for exceptions
	 * and sends the proper responses.
	 * @param mail the mail provides all relevant information like the workItemId, the html message URL or 
	 * 				the cced users
	 * @throws MessagingException if an error notification cannot be sent
	 * @throws IOException 
	 */
	protected void importMail(Mail mail, MailImporter importer) throws MessagingException, IOException {
		try {
			// A pure HTML mail is never imported; its full text becomes the body and the sender
			// gets an error reply.
			if (mail.isIsPureHtml()) {
				mail.setBody(mail.getPlainBody());
				sendErrorNotification(
						mail, 
						new Exception(Messages.getString("MailReceiverService.ERROR_PURE_HTML_MESSAGE"))); //$NON-NLS-1$
			}
			else {		
				if (!mail.hasWorkItemId()) {
					// The exception is caught below and answered with the general rules text.
					throw new MailImporterException.MissingAttributesException(
							Messages.getString("MailReceiverService.ERROR_NO_WORKITEM_ID_FOUND")); //$NON-NLS-1$
				}
				importer.updateWorkItem(mail);
			}
		} catch (MailImporterException.MissingAttributesException ex) {
			// Missing attributes get the error text plus the general rules, copied to the CC
			// recipients.
			sendErrorNotification(mail, ex.getMessage());
		} catch (MailImporterException.UserNotEnabledException ex) {
			sendErrorNotification(mail, ex);
		} catch (Exception ex) {
			// Other failures are logged in full, while the sender sees only a generic server
			// error.
			getLog().error(Messages.getString("MailReceiverService.ERROR_IMPORTING_WORK_ITEM"), ex); //$NON-NLS-1$
			sendErrorNotification(mail, new Exception(Messages.getString("MailReceiverService.ERROR_SERVER_ERROR"))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Replies with the exception message as the body and no CC; the subject is the original one
	 * prefixed with "Re: ".
	 */
	protected void sendErrorNotification(Mail mail, Exception ex) throws MessagingException, IOException {
		IMailerService mailer = (IMailerService)getService(IMailerService.class);
		/* sending the error notifications to sender */
		StringBuilder subject = new StringBuilder(MAIL_REPLY_TAG).append(mail.getSubject());
		mailer.sendMail(mailer.getDefaultSender(), mail.getSender().getAddress(), subject.toString(), ex.getMessage(), null);
	}
	
	protected void sendErrorNotification(Mail mail, String message) throws MessagingException {
		IMailerService mailer = (IMailerService)getService(IMailerService.class);
		/* sending the error notifications to sender */
		StringBuilder subject = new StringBuilder(MAIL_REPLY_TAG).append(mail.getSubject());
		StringBuilder returnMessageContent = new StringBuilder(message);
		// Four newlines put three blank lines between the error text and the general rules.
		returnMessageContent
				.append("\n") //$NON-NLS-1$
				.append("\n") //$NON-NLS-1$
				.append("\n") //$NON-NLS-1$
				.append("\n") //$NON-NLS-1$
				.append(Messages.getString("MailReceiverService.GENERAL_RULES")); //$NON-NLS-1$
			
        // CC addresses are joined with commas in header order, so a and b give "a,b"; with no CC
        // recipients, null is passed.
        String cced = null;
        List<Mail.Recipient> ccRecipients = mail.getCcRecipients();
        if (!ccRecipients.isEmpty()) {
            cced = ccRecipients.get(0).getAddress();
            int len = ccRecipients.size();
            for (int idx = 1; idx < len; idx++) {
                cced = new StringBuilder(String.valueOf(cced)).append(",").append(ccRecipients.get(idx).getAddress()).toString(); //$NON-NLS-1$
            }
        }
        
		mailer.sendMail(
				mailer.getDefaultSender(), 
				mail.getSender().getAddress(), 
				subject.toString(),
				returnMessageContent.toString(),
				cced);
	}
	
    /**
     * Load all properties from configuration console.
     */
    private boolean initialize() {
        // An unset enabled setting counts as off. Each later check returns false at the first
        // missing setting.
        Boolean enabled = getBooleanConfigProperty(CONFIG_PROPERTY_RECEIVE_MAIL_ENABLED);
        if (enabled == null || !enabled) {
            return false;
        }

        // A trailing slash is trimmed from the configured server name.
        this.fPopServer = HttpUtil.trimTrailingSlash(getStringConfigProperty(CONFIG_PROPERTY_POP_SERVER));
        if (this.fPopServer == null || this.fPopServer.length() == 0) {
            getLog().warn(Messages.getString("MailReceiverService.WARN_POP_SERVER_PROPERTY_NOT_SET")); //$NON-NLS-1$
            return false;
        }
        
        this.fPort = getIntegerConfigProperty(CONFIG_PROPERTY_POP_SERVER_PORT);
        // A port is required only for SSL, because it is copied into the session properties; plain
        // POP3 passes -1 and uses the protocol default.
        if (useSSL() && (this.fPort == null || this.fPort.intValue() == -1)) {
            getLog().warn(Messages.getString("MailReceiverService.WARN_POP_SERVER_PORT_NOT_SET")); //$NON-NLS-1$
            return false;
        }

        this.fUser = getStringConfigProperty(CONFIG_PROPERTY_POP_USER);
        if (this.fUser == null || this.fUser.length() == 0) {
            getLog().warn(Messages.getString("MailReceiverService.WARN_POP_USER_NOT_SET")); //$NON-NLS-1$
            return false;
        }
        
        this.fPassword = getStringConfigProperty(CONFIG_PROPERTY_POP_PASSWORD);

        if (this.fPassword == null || this.fPassword.length() == 0) {
            getLog().warn(Messages.getString("MailReceiverService.WARN_POP_SERVER_PASSWORD_NOT_SET")); //$NON-NLS-1$
            return false;
        }
        
        this.fImportRepositoryUrl = getStringConfigProperty(CONFIG_PROPERTY_IMPORT_REPOSITORY_URL);
	if (this.fImportRepositoryUrl == null || this.fImportRepositoryUrl.length() == 0) {
            getLog().warn(Messages.getString("MailReceiverService.WARN_MAIL_IMPORTER_REPOSITORY_URL_NOT_SET")); //$NON-NLS-1$
            return false;
        }
	
        // The session is rebuilt on every successful initialize, so SSL and port changes apply at
        // the next run.
        this.fSession = createMailSession();

        return true;
    }
    
    @SuppressWarnings("boxing")
    private boolean isReceiveMailEnabled() {
    	synchronized (fJobLock) {
    		this.fIsReceiveMailsEnabled = getBooleanConfigProperty(CONFIG_PROPERTY_RECEIVE_MAIL_ENABLED);
    	}
    	if (this.fIsReceiveMailsEnabled == null) {
        	this.fIsReceiveMailsEnabled = false;
        }
    	return this.fIsReceiveMailsEnabled;
    }
    
    private Session createMailSession() {
		// System properties act as defaults; values set here override them for this session only.
		Properties props = new Properties(System.getProperties());
		if (useSSL()) {
			props.setProperty(PROTOCOL_POP3_SSL_PROP_SOCKET_FACTORY_CLASS, PROTOCOL_POP3_SSL_FACTORY);
			props.setProperty(PROTOCOL_POP3_SSL_PROP_SOCKET_FACTORY_FALLBACK, Boolean.FALSE.toString());
			// Unboxing fPort is safe here because initialize already rejected a null or -1 port
			// when SSL is on.
			props.setProperty(PROTOCOL_POP3_SSL_PROP_PORT, Integer.toString(this.fPort));
			props.setProperty(PROTOCOL_POP3_SSL_PROP_SOCKET_FACTORY_PORT, Integer.toString(this.fPort));
			this.fProtocol = PROTOCOL_POP3_SSL;
		} else {
			this.fProtocol = PROTOCOL_POP3;
		}
		// getInstance, not getDefaultInstance, gives each call a new session that carries these
		// properties.
		return Session.getInstance(props, null);
    }
    
    private Folder openMailFolder(final Store store) throws MessagingException {
    	Folder defaultFolder = store.getDefaultFolder();
    	return defaultFolder;
    }
    
    private void closeMailFolder(final Folder folder) {
		if (folder != null && folder.isOpen()) {
		    try {
		    	/* expunge flag is set to true as only emails marked as deleted should be deleted */
		        folder.close(true);
		    } catch (MessagingException ex) {
		    }
		}
    }
    
    private void deleteMessage(Message message) throws MessagingException {
    	// This only marks the message; the server removes it when the inbox is closed with
    	// expunge.
    	message.setFlag(Flags.Flag.DELETED, true);
    }
    
    private boolean useSSL() {
        Boolean useSSL = getBooleanConfigProperty(CONFIG_PROPERTY_USE_SSL);
        // An unset SSL property means plain POP3.
        return useSSL != null ? useSSL.booleanValue() : false;
    }
}
