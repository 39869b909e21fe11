/*
 * Reads XML documents from streams with a namespace-aware DOM parser and pulls out three things:
 * the message text of an error document, a mapping from e-mail addresses to contributor handles,
 * and a boolean flag for importing mail. Every public method first calls parse, which stores the
 * document in the shared fDocument field, and then queries that field, so an instance holds only
 * the most recent document. Lookups of a required single child go through getTextContent, which
 * throws IllegalArgumentException unless exactly one match exists.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.common.SecureDocumentBuilderFactory;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses xml configuration documents.
 */
public class XmlParser {
    private static final String MAIL_CONFIGURATION_NODE = "value"; //$NON-NLS-1$

    private static final String USER                = "User"; //$NON-NLS-1$
    private static final String EMAIL_ADDRESS       = "emailAddress"; //$NON-NLS-1$
    private static final String ERROR               = "error"; //$NON-NLS-1$
    private static final String MESSAGE             = "message"; //$NON-NLS-1$

    private static final String MAIL_TAG_NAME = "id"; //$NON-NLS-1$

    private static final String MAIL_IMPORTER_IDENTIFIER = "enableMailImporter"; //$NON-NLS-1$

    
    /**
     * Set by parse and replaced by each public call; it is read only after parse has run in the
     * same call.
     */
    private Document fDocument;

    private void parse(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = SecureDocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because the error and user lookups use
        // getElementsByTagNameNS, which would find no elements without it.
        factory.setNamespaceAware(true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        fDocument = builder.parse(inputStream);
    }

    public String parseErrorMessage(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
        parse(inputStream);
        // Only the first error element is used, and it must contain exactly one message child.
        NodeList list = fDocument.getElementsByTagNameNS("http://open-services.net/xmlns/cm/1.0/", ERROR); //$NON-NLS-1$
        Element errorNode = (Element)list.item(0);
        return getTextContent(errorNode, "http://open-services.net/xmlns/cm/1.0/", MESSAGE); //$NON-NLS-1$
    }

    /**
     * Parses the xml listing users and their e-mail addresses into a mapping.
     */
    public ContributorMapping parseContributorMapping(InputStream inputStream, IContributorService contributorService) throws IOException, SAXException, ParserConfigurationException, TeamRepositoryException {
        parse(inputStream);
        ContributorMapping result = new ContributorMapping();

        NodeList contributorNodes = fDocument.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", USER); //$NON-NLS-1$
        if (contributorNodes != null) {
            for (int i = 0; i < contributorNodes.getLength(); i++) {
                Element contributorNode = (Element)contributorNodes.item(i);
                String emailAddress = getTextContent(contributorNode, "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", EMAIL_ADDRESS); //$NON-NLS-1$
                // The contributor is identified by the URI in the element's RDF resource
                // attribute, which the contributor service resolves to a handle.
                String contributorUrl = contributorNode.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName());

                IContributorHandle contributorHandle = contributorService.getContributorForURI(contributorUrl);
                // A URI with no matching contributor is logged with its address and left out of
                // the mapping, and the loop goes on to the next user.
                if (contributorHandle != null) {
                    result.add(emailAddress, contributorHandle);
                } else {
                    WorkItemServicePlugin plugin = WorkItemServicePlugin.getDefault();
                    // getDefault can return null, and logging is then skipped.
                    if (plugin != null) {
                        plugin.log(NLS.bind(Messages.getString("XmlParser.ERROR_CANNOT_FIND_USER_FOR_EMAIL"), emailAddress)); //$NON-NLS-1$
                    }
                }
            }
            
            return result;
        } else {
            /* return an empty mapping */
            return result;
        }
    }

    public boolean isAllowedToImportMails(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException{
        parse(inputStream);
       
        // This lookup ignores namespaces and scans every element named id in document order.
        NodeList nodes = fDocument.getElementsByTagName(MAIL_TAG_NAME);
        
        if(nodes != null) {
            for(int idx = 0; idx < nodes.getLength(); idx++) {
                Element node = (Element)nodes.item(idx);
                String content = node.getTextContent();
                
               // Example: for an entry whose id child holds enableMailImporter and whose value
               // child holds TRUE, the first value element under the id's parent is read, and
               // parseBoolean gives true because it ignores case; any other text gives false.
               if(content.equals(MAIL_IMPORTER_IDENTIFIER)) {
                   Element element = (Element) node.getParentNode();
                   NodeList elements = element.getElementsByTagName(MAIL_CONFIGURATION_NODE);
                   
                   return Boolean.parseBoolean(elements.item(0).getTextContent());
               }
            }
        }
        
        // Also returned when no id element holds the identifier.
        return false;
    }
    
    private String getTextContent(Element element, String nsUri, String localName) {
        NodeList elements = element.getElementsByTagNameNS(nsUri, localName);
        // Zero or two matching descendants, for example two emailAddress children, both fail this
        // check and throw.
        if (elements.getLength() == 1) {
            return ((Element)elements.item(0)).getTextContent();
        } else {
            throw new IllegalArgumentException();
        }
    }

}
