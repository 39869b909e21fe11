/*
 * Reads and rewrites the implementedBy back links of a requirements management requirement over
 * HTTP. loadExistingLinks fetches the requirement as an RM requirement document and reads the
 * address of its implementedByCollection. It then fetches that collection as RDF/XML and builds an
 * Endpoint from each entry's Description. The collection address and the response ETag are kept in
 * fields that storeLinks reuses as the PUT target and the If-Match value, so storeLinks depends on
 * a prior loadExistingLinks on the same instance. storeLinks serializes the whole new list as an
 * RDF LinkCollection and replaces the old collection in one PUT.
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
 * Updates the implementedBy back links on a requirements management requirement.
 *
 */
public class RMCALMLinkOperation extends CALMLinkOperation {
    
    /**
     * Qualified name of the requirement's child element whose rdf:resource attribute holds the
     * collection address; the same name appears in the error raised when that address is absent.
     */
    private static final String CM_LINK_COLLECTION_ID = "calm:implementedByCollection"; //$NON-NLS-1$

    /**
     * Media type requested only when fetching the requirement itself; storeLinks also hands it to
     * XMLHelper, while its PUT headers use APPLICATION_RDF_XML.
     */
    private static String APPLICATION_OSCL_RM_XML = "application/x-oslc-rdm-requirement+xml"; //$NON-NLS-1$
    
    /**
     * Media type for both reading and writing the link collection.
     */
    private static String APPLICATION_RDF_XML = "application/rdf+xml"; //$NON-NLS-1$

    /**
     * ETag from the latest collection GET or PUT, or null when none was returned; it is sent as
     * If-Match on the next PUT.
     */
    private String fLastETag;

    /**
     * Collection address set by loadExistingLinks; storeLinks uses it as the PUT target and as the
     * LinkCollection's rdf:about.
     */
    private String fLinkCollectionURL;

    public RMCALMLinkOperation(Endpoint source, Endpoint target, boolean isAdd, HttpAccess httpAccess) {
        super(source, target, isAdd, httpAccess);
    }

    @Override
    protected List<Endpoint> loadExistingLinks() throws TeamRepositoryException {
        // get link collection ...
        try {
            HttpAccess.Response response = getHttpAccess().performGet(getSourceURL(), APPLICATION_OSCL_RM_XML);
            CALMDocument resourceRepresentation = new CALMDocument(response.getContent());
            // Path rdf:RDF / oslc_rm:Requirement / calm:implementedByCollection, reading that
            // element's rdf:resource attribute.
            fLinkCollectionURL = resourceRepresentation.getText("/rdf:RDF/oslc_rm:Requirement/" + CM_LINK_COLLECTION_ID //$NON-NLS-1$
                    + "/@rdf:resource");  //$NON-NLS-1$
        } catch (NotLoggedInException e) {
            // A missing login is passed up unchanged; every other failure is rewrapped.
            throw e;
        } catch (HttpAccess.HttpAccessException e) {
            // A 406 means the source cannot be served as a requirement, which is reported with its
            // own message and the HTTP failure as cause; other status codes fall through to the
            // generic wrap.
            if(e.getResponse().getStatusCode() == 406) {
                // the source does not provide a requirement representation
                throw new TeamRepositoryException(MessageFormat.format(
                        Messages.getClientString("RMCALMLinkOperation.ERROR_NOT_REQUIREMENT"), //$NON-NLS-1$
                        getSourceName()), e);
                    
            }
            throw newException(e);
        } catch (TeamRepositoryException e) {
            throw newException(e);
        }
        // Only null is rejected here; an empty address is not checked and goes on to the GET
        // below.
        if(fLinkCollectionURL == null) {
            // no link url
            throw new TeamRepositoryException(
                    MessageFormat.format(Messages.getClientString("CALMLink.ERROR_NO_LINK_IN_RESOURCE"), CM_LINK_COLLECTION_ID)); //$NON-NLS-1$
        }
        try {
            HttpAccess.Response response = getHttpAccess().performGet(fLinkCollectionURL, APPLICATION_RDF_XML);
            CALMDocument linkCollection = new CALMDocument(response.getContent());
            // Each calm:implementedBy under the LinkCollection is one link: its URL is the nested
            // Description's rdf:about, and its label is that Description's rdfs:label text.
            NodeList nodes = linkCollection.getNodes("/rdf:RDF/oslc_rm:LinkCollection/calm:implementedBy"); //$NON-NLS-1$
            List<Endpoint> links = new ArrayList<Endpoint>(nodes.getLength());
            for(int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String url = linkCollection
                        .getText("./rdf:Description/@rdf:about", node); //$NON-NLS-1$
                String label = linkCollection.getText("./rdf:Description/rdfs:label", node); //$NON-NLS-1$
                // Entries without a non-empty URL or with a null label are skipped; an empty label
                // string still yields a link.
                if(url==null || url.length() <= 0 || label == null) {
                    // skip invalid entries in the collection
                } else {
                    links.add(new Endpoint(url, label));
                }
            }
            // Captured only after every entry has been read, for the If-Match header of the
            // following PUT.
            fLastETag = response.getResponseHeader("ETag"); //$NON-NLS-1$
            return links;
        } catch (NotLoggedInException e) {
            throw e;
        } catch (TeamRepositoryException e) {
            throw newException(e);
        } 
    }

    @Override
    protected void storeLinks(List<Endpoint> newLinks) throws TeamRepositoryException {
        // Namespace URIs passed to XMLHelper so that the prefixes of the written RDF document can
        // be declared.
        String[] namespaces = {
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
                "http://www.w3.org/2000/01/rdf-schema#", //$NON-NLS-1$
                "http://open-services.net/xmlns/rm/1.0/", //$NON-NLS-1$
                "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", //$NON-NLS-1$
                "http://purl.org/dc/terms/" //$NON-NLS-1$
        };
        XMLHelper xmlHelper;
        try {
            xmlHelper = new XMLHelper(new ContentType(APPLICATION_OSCL_RM_XML),
                    HttpUtil.CharsetEncoding.UTF8.toCharset(), Namespaces.getNamespaces(namespaces));
            xmlHelper.startDocument();
            // Writes rdf:RDF, then a LinkCollection whose rdf:about is the collection address,
            // then for each link an implementedBy wrapping an rdf:Description (rdf:about is the
            // link URL) with an rdfs:label text child: the same shape loadExistingLinks reads
            // back.
            xmlHelper.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF"); //$NON-NLS-1$ //$NON-NLS-2$
            AttributesImpl attrib = xmlHelper.createAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#", //$NON-NLS-1$
                    "about", fLinkCollectionURL); //$NON-NLS-1$
            xmlHelper.startElement("http://open-services.net/xmlns/rm/1.0/", "LinkCollection", attrib); //$NON-NLS-1$ //$NON-NLS-2$
            // An empty list leaves the LinkCollection with no entries, so the PUT clears every
            // back link.
            for (Endpoint link : newLinks) {
                xmlHelper.startElement("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "implementedBy"); //$NON-NLS-1$ //$NON-NLS-2$
                AttributesImpl attributes = xmlHelper.createAttribute(
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about", link.getResource()); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description", attributes); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.startElement("http://www.w3.org/2000/01/rdf-schema#", "label"); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.characters(link.getLabel());
                xmlHelper.endElement("http://www.w3.org/2000/01/rdf-schema#", "label"); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description"); //$NON-NLS-1$ //$NON-NLS-2$
                xmlHelper.endElement("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "implementedBy"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            xmlHelper.endElement("http://open-services.net/xmlns/rm/1.0/", "LinkCollection"); //$NON-NLS-1$ //$NON-NLS-2$
            xmlHelper.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF"); //$NON-NLS-1$ //$NON-NLS-2$
            xmlHelper.endDocument();
        } catch (TransformerConfigurationException e) {
            throw newException(e);
        } catch (SAXException e) {
            throw newException(e);
        }
        try {
            Map<String, String> headers = new HashMap<String, String>(2);
            headers.put("Accept", APPLICATION_RDF_XML); //$NON-NLS-1$
            headers.put("Content-Type", APPLICATION_RDF_XML); //$NON-NLS-1$
            // With an ETag the PUT is conditional, so under HTTP rules the server can refuse it if
            // the collection changed after it was read; with none, the write is unconditional.
            if(fLastETag != null) {
                headers.put("If-Match", fLastETag); //$NON-NLS-1$
            }
            String content = xmlHelper.getString();
            HttpAccess.Response response = getHttpAccess().performPut(fLinkCollectionURL, content,
                    "UTF-8", headers); //$NON-NLS-1$
            // Replaces the stored ETag so that a later storeLinks on this instance matches the
            // collection it has just written.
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
     * Returns, and does not throw, an exception whose message holds the source name and the
     * cause's message, worded by isAdd for creating or deleting; the original exception is kept as
     * the cause.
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
