/*
 * Reads and rewrites the list of testsPlanItem back links held in a quality management test case's
 * link collection over HTTP. loadExistingLinks first fetches the test case in the QM resource
 * media type and takes the collection address from its collref attribute. It then fetches that
 * collection and turns each well-formed entry into an Endpoint. The collection address and the
 * last response's ETag are kept in instance fields, which storeLinks uses as the PUT target and
 * the If-Match value, so storeLinks depends on loadExistingLinks having run first on the same
 * instance. Failures are rewrapped with messages worded for adding or removing a link.
 */
package com.ibm.team.workitem.service.internal.calm;

import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.workitem.common.calm.CALMDocument;
import com.ibm.team.workitem.common.internal.oslc.Namespaces;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.workitem.service.internal.oslc.representations.XMLHelper;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Updates the tests-plan-item back links on a quality management test case.
 *
 */
public class QMCALMLinkOperation extends CALMLinkOperation {
    
    /**
     * Media type sent as Accept on both GETs and as Accept and Content-Type on the PUT; when the
     * first GET is answered with 406, the source is reported as unsupported.
     */
    private static String APPLICATION_OSCL_QM_RESOURCE = "application/x-oslc-qm-resource+xml"; //$NON-NLS-1$
    /**
     * Local name used for the link-collection reference on the test case and for both the wrapper
     * element and the entry elements of the collection document.
     */
    private static String LINK_NAME = "testsPlanItem"; //$NON-NLS-1$
    
    /**
     * Collection address read by loadExistingLinks from the collref attribute; storeLinks PUTs the
     * new list to it.
     */
    private String fLinkCollectionURL;
    /**
     * ETag of the latest collection GET or PUT response, or null if the server sent none;
     * storeLinks sends it as If-Match and then replaces it with the PUT response's ETag.
     */
    private String fLastETag;

    public QMCALMLinkOperation(Endpoint source, Endpoint target, boolean isAdd, HttpAccess httpAccess) {
        super(source, target, isAdd, httpAccess);
    }

    @Override
    protected List<Endpoint> loadExistingLinks() throws TeamRepositoryException {
        // get link collection
        try {
            HttpAccess.Response response = getHttpAccess().performGet(getSourceURL(), APPLICATION_OSCL_QM_RESOURCE);
            CALMDocument resourceRepresentation = new CALMDocument(response.getContent());
            // Selects the collref attribute of the testsPlanItem child under the testcase root,
            // for example /oslc_qm:testcase/calm:testsPlanItem/@oslc_qm:collref.
            StringBuilder xpQuery = new StringBuilder("/oslc_qm:testcase/calm:").append(LINK_NAME) //$NON-NLS-1$
                    .append("/@oslc_qm:collref"); //$NON-NLS-1$
            fLinkCollectionURL = resourceRepresentation.getText(xpQuery.toString());
        } catch (NotLoggedInException e) {
            // A missing login is rethrown as is, without the add/remove message wrapper that the
            // other failures receive.
            throw e;
        } catch (HttpAccess.HttpAccessException e) {
            // notSupported always throws, so the wrapping throw below is reached only for status
            // codes other than 406.
            if(e.getResponse().getStatusCode() == 406) {
                // the source does not provide a QM resource representation
                notSupported();
            }
            throw newException(e);
        } catch (TeamRepositoryException e) {
            throw newException(e);
        }
        // An absent or empty collref means the test case offers no link collection, and this is
        // reported the same way as a 406 reply.
        if(fLinkCollectionURL == null || fLinkCollectionURL.length() == 0) {
            notSupported();
        }
        try {
            HttpAccess.Response response = getHttpAccess().performGet(fLinkCollectionURL, APPLICATION_OSCL_QM_RESOURCE);
            CALMDocument linkCollection = new CALMDocument(response.getContent());
            // Builds /calm:testsPlanItem/calm:testsPlanItem, which selects each entry inside the
            // wrapper element: the same shape that storeLinks writes.
            StringBuilder xpQuery = new StringBuilder("/calm:") //$NON-NLS-1$
                    .append(LINK_NAME).append("/calm:").append(LINK_NAME); //$NON-NLS-1$
            NodeList nodes = linkCollection.getNodes(xpQuery.toString());
            List<Endpoint> links = new ArrayList<Endpoint>(nodes.getLength());
            for(int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String url = linkCollection
                        .getText("./@rdf:resource", node); //$NON-NLS-1$
                String label = linkCollection.getText("./@oslc_qm:label", node); //$NON-NLS-1$
                // An entry needs a non-empty rdf:resource and a label attribute; only a null label
                // drops the entry, and an empty label is kept.
                if(url==null || url.length() <= 0 || label == null) {
                    // skip invalid entries in the collection
                } else {
                    links.add(new Endpoint(url, label));
                }
            }
            // Recorded only after the whole collection has parsed, for use as the If-Match
            // precondition of the following PUT.
            fLastETag = response.getResponseHeader("ETag"); //$NON-NLS-1$
            return links;
        } catch (NotLoggedInException e) {
            throw e;
        } catch (TeamRepositoryException e) {
            throw newException(e);
        } 
    }

    /**
     * Always throws; the message names the source and says that creating or deleting a QM back
     * link is not supported, chosen by isAdd.
     */
    private void notSupported() throws TeamRepositoryException {
        if(isAdd()) {
            throw new TeamRepositoryException(MessageFormat.format(
                    Messages.getClientString("CALMLink.ERROR_CREATING_QM_BACKLINK_NOT_SUPPORTED"), //$NON-NLS-1$
                    getSourceName()));
        } else {
            throw new TeamRepositoryException(MessageFormat.format(
                    Messages.getClientString("CALMLink.ERROR_DELETING_QM_BACKLINK_NOT_SUPPORTED"), //$NON-NLS-1$
                    getSourceName()));
        }
    }

    @Override
    protected void storeLinks(List<Endpoint> newLinks) throws TeamRepositoryException {
        // Namespace URIs given to XMLHelper for prefix declarations: RDF for the resource
        // attribute, QM for the label, and the calm namespace for the elements.
        String[] namespaces = {
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
                "http://open-services.net/xmlns/qm/1.0/", //$NON-NLS-1$
                "http://galbenia.net/xmlns/prod/jazz/calm/1.0/" //$NON-NLS-1$
        };
        XMLHelper xmlHelper;
        try {
            xmlHelper = new XMLHelper(new ContentType(APPLICATION_OSCL_QM_RESOURCE),
                    HttpUtil.CharsetEncoding.UTF8.toCharset(), Namespaces.getNamespaces(namespaces));
            xmlHelper.startDocument();
            // Writes one testsPlanItem root holding one empty testsPlanItem child per link,
            // carrying the resource and label as attributes; an empty list yields a root with no
            // children, which clears the collection.
            xmlHelper.startElement("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", LINK_NAME); //$NON-NLS-1$
            for (Endpoint link : newLinks) {
                AttributesImpl attributes = xmlHelper.createAttribute(
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource", link.getResource()); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.addAttribute(attributes, "http://open-services.net/xmlns/qm/1.0/", "label", link.getLabel()); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.startElement("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", LINK_NAME, attributes); //$NON-NLS-1$
                xmlHelper.endElement("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", LINK_NAME); //$NON-NLS-1$
            }
            xmlHelper.endElement("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", LINK_NAME); //$NON-NLS-1$
            xmlHelper.endDocument();
        } catch (TransformerConfigurationException e) {
            throw newException(e);
        } catch (SAXException e) {
            throw newException(e);
        }
        try {
            Map<String, String> headers = new HashMap<String, String>(2);
            headers.put("Accept", APPLICATION_OSCL_QM_RESOURCE); //$NON-NLS-1$
            headers.put("Content-Type", APPLICATION_OSCL_QM_RESOURCE); //$NON-NLS-1$
            // With an ETag the PUT is conditional, so under HTTP rules the server can refuse it if
            // the collection changed after it was read; without one the collection is replaced
            // unconditionally.
            if(fLastETag != null) {
                headers.put("If-Match", fLastETag); //$NON-NLS-1$
            }
            String content = xmlHelper.getString();
            HttpAccess.Response response = getHttpAccess().performPut(fLinkCollectionURL, content,
                    "UTF-8", headers); //$NON-NLS-1$
            // Keeping the new ETag lets a later storeLinks on this instance use it as its
            // precondition.
            fLastETag = response.getResponseHeader("ETag"); //$NON-NLS-1$
        } catch (NotLoggedInException e) {
            throw e;
        } catch (TeamRepositoryException e) {
            throw newException(e);
        } catch (UnsupportedEncodingException e) {
            throw newException(e);
        }
    }

    /**
     * Builds, but does not throw, an exception whose message names the source and the cause's
     * message, worded for creating or deleting according to isAdd; the cause is kept.
     */
    private TeamRepositoryException newException(Exception e) {
        if (isAdd()) {
            return new TeamRepositoryException(MessageFormat.format(
                    Messages.getClientString("CALMLink.ERROR_CREATING_BACKLINK"), getSourceName(), e.getMessage()), e); //$NON-NLS-1$
        } else {
            return new TeamRepositoryException(MessageFormat.format(
                    Messages.getClientString("CALMLink.ERROR_DELETING_BACKLINK"), getSourceName(), e.getMessage()), e); //$NON-NLS-1$
        }
    }

}
