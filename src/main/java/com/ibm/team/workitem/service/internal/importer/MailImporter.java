package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.HttpHeaders;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.SAXException;

/**
 * Mail importer implementation, handles server side of mail importing. Creates comment
 * upon mail with corresponding work item.
 */
public class MailImporter {

    /**
     * All of these paths are appended to the repository URL after its trailing slash has been
     * trimmed.
     */
    private static final String USERS_URL_PART                     = "/oslc/users.xml";      //$NON-NLS-1$
    private static final String UUID_SELECTOR                      = "?uuid="              ; //$NON-NLS-1$
    private static final String MAIL_CONFIG_URL_PART               =
                    "/service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/contributorMailConfigDTO" ;//$NON-NLS-1$
    
    private final IWorkItemServer               fServer;
    private final IHttpClient                   fHttpClient;
    private final String                        fRepositoryUrl;
    private final XmlParser                     fXmlParser;

    /**
     * Constructor using a default XML parser
     * 
     * @param server Work item server used for import
     * @param httpClient HTTP client used for feteching/reading personal contributor configuration
     * @param importRepositoryURL Repository URL used for fetching/reading personal contributor configuration
     */
    public MailImporter(final IWorkItemServer server, final IHttpClient httpClient, final String importRepositoryURL) {

        this(server, httpClient, importRepositoryURL, new XmlParser());
    }

    /**
     * Constructor with XML parser
     * 
     * @param server Work item server used for import
     * @param httpClient HTTP client used for feteching/reading personal contributor configuration
     * @param importRepositoryURL Repository URL used for fetching/reading personal contributor configuration
     * 
     * @param xmlParser XML parser used for parsing HTTP responses
     */
    public MailImporter(final IWorkItemServer server, final IHttpClient httpClient, final String importRepositoryURL,
        final XmlParser xmlParser) {

        fServer = server;
        fHttpClient = httpClient;
        // Trimming keeps fRepositoryUrl + "/oslc/..." from producing a double slash.
        fRepositoryUrl = HttpUtil.trimTrailingSlash(importRepositoryURL);
        fXmlParser = xmlParser;
    }

    /**
     * A work item is updated with the content of a mail, no rocket science here: create
     * a comment from the mail's sender and the mail's body without reply. If that body
     * is empty, nothing is done.
     * 
     * @param mail The mail to be commented on work item
     * 
     * @throws TeamRepositoryException If internal team repository runtime exception occurs
     * @throws RequestException If there was an error during the process of updating the
     *         work item
     * @throws UserNotEnabledException The user is not enabled to use the mail importer
     */
    public void updateWorkItem(final Mail mail) throws TeamRepositoryException,
        MailImporterException.UserNotEnabledException, MailImporterException.RequestException, IOException, SAXException,
        ParserConfigurationException {

        // getSender() must not be null. A sender without a contributor handle makes
        // isMailImportEnabled return false, which leads to UserNotEnabledException.
        IContributorHandle sender = mail.getSender().getHandle();
        // Enablement is checked before the body, so a disabled sender is rejected even when the
        // mail would add nothing.
        if (!isMailImportEnabled(sender)) {
            throw new MailImporterException.UserNotEnabledException(Messages
                .getString("MailReceiverService.ERROR_NOT_ALLOWED_TO_USE_MAIL_IMPORTER")); //$NON-NLS-1$
        }

        // Add a comment to existing work item
        String body = mail.getBodyWithoutReply();
        // A body that is null or only whitespace adds no comment and is not an error.
        if (body != null && body.trim().length() != 0) {
            addComment(mail);
        }
    }

    /**
     * Fetches mail contributor mapping for all contributors, a mapping is of the domain
     * mail-address -> contributor. Can be used for efficiency reasons. This method does
     * not issue a call per contributor
     * 
     * @param contributorService Contributor service
     * 
     * @return A ContributorMapping that contains mappings from mail addresses to
     *         contributor handle
     * 
     * @throws TeamRepositoryException If internal team repository runtime exception occurs
     * @throws IOException If there were IO issues
     */
    public ContributorMapping fetchMailContributorMapping(final IContributorService contributorService)
        throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException,
        MailImporterException.RequestException {

        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("Content-Type", ContentType.RDF.getValue());  //$NON-NLS-1$
        
        final IHttpClient.IResponse response = fHttpClient.performGet(fRepositoryUrl + USERS_URL_PART, headers);
        
        // Only status 200 is accepted. Any other status becomes a RequestException that includes
        // the parsed error text from the response.
        if (response.getStatusCode() == 200) {
            return fXmlParser.parseContributorMapping(response.getResponseStream(), contributorService);
        } else {
            throw new MailImporterException.RequestException(NLS.bind(
                Messages.getString("MailImporter.ERROR_FETCHING_MAIL_CONTRIUBTOR_MAPPING"), response.getStatusCode(),  //$NON-NLS-1$
                fXmlParser.parseErrorMessage(response.getResponseStream())));
        }
    }
    
    /**
     * ChecksMail importer enablement state of a contributor
     * 
     * @param sender The contributor to check for enablement
     * 
     * @return true if contributor is a valid contributor with enabled mail importer,
     *         false otherwise, e.g. when header is not a valid mail format
     * 
     * @throws TeamRepositoryException If internal team repository runtime exception occurs
     * 
     * @throws IOException If there were IO issues
     * @throws MailImporterException.RequestException
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
    public boolean isMailImportEnabled(final IContributorHandle sender)
        throws TeamRepositoryException, IOException, MailImporterException.RequestException, SAXException, 
        ParserConfigurationException {
        
        // A null sender is reported as not enabled without issuing any request.
        if (sender == null) {
            return false;
        }
        
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("Content-Type", ContentType.XML.getValue());  //$NON-NLS-1$
        headers.addHeader("Accept", ContentType.XML.getValue());  //$NON-NLS-1$
        headers.addHeader("Accept-Charset", HttpUtil.CharsetEncoding.UTF8.toString());
    
        // Build URL and perform request
        final String uuid =  sender.getItemId().getUuidValue();
        final StringBuilder buf = new StringBuilder();
        buf.append(fRepositoryUrl).append(MAIL_CONFIG_URL_PART).append(UUID_SELECTOR).append(uuid);
        final IHttpClient.IResponse response = fHttpClient.performGet(buf.toString(), headers);
        
        // As with the mapping request, any status other than 200 is turned into a
        // RequestException.
        if (response.getStatusCode() == 200) {
            return fXmlParser.isAllowedToImportMails(response.getResponseStream());
        } else {
            throw new MailImporterException.RequestException(NLS.bind(Messages
                .getString("MailImporter.ERROR_FETCHING_MAIL_CONFIGURATION"), response.getStatusCode(), //$NON-NLS-1$
                fXmlParser.parseErrorMessage(response.getResponseStream())));
        }
    }

    /**
     * Adds a comment containing the mail's body without reply to the work item with
     * the work item id from the mail.
     * 
     * @param mail The mail containing the relevant information for adding comment to work
     *            item
     */
    private void addComment(final Mail mail) throws TeamRepositoryException,
        MailImporterException.RequestException {

        // The id is taken from the mail without checking hasWorkItemId; callers are expected to
        // have set it.
        IWorkItem item = fServer.findWorkItemById(mail.getWorkItemId(), IWorkItem.FULL_PROFILE, null);
        // TODO: Does the mail contributor also exist in the target work item's project
        // area?
        item = (IWorkItem) item.getWorkingCopy();
        IComments comments = item.getComments();
        IComment comment = comments.createComment(mail.getSender().getHandle(),
            XMLString.createFromPlainText(mail.getBodyWithoutReply()));
        comments.append(comment);
        // A status that is not OK is reported through a RequestException carrying its severity and
        // message.
        IStatus status = fServer.saveWorkItem2(item, null, null);
        if (!status.isOK()) {
            throw new MailImporterException.RequestException(NLS.bind(
                Messages.getString("MailImporter.ERROR_ADDING_COMMENT"), status.getSeverity(), //$NON-NLS-1$
                status.getMessage()));
        }
    }
}
