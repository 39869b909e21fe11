/*
 * Keeps the related-change-management links of a change request in sync by reading and rewriting
 * one JSON property over HTTP. loadExistingLinks sends a GET restricted to that property, turns
 * each link object into an Endpoint and remembers the reply's ETag; storeLinks serializes a whole
 * list and PUTs it back with that ETag as If-Match, then takes the ETag of the PUT reply. The ETag
 * is shared state between the two, so a GET must come first for a PUT to be conditional, and each
 * PUT refreshes it for the next one.
 */
package com.ibm.team.workitem.service.internal.calm;

import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CALM Link to be persisted.
 * 
 */
public class CMCALMLinkOperation extends CALMLinkOperation{
    
    private static final String CM_LINK_COLLECTION_ID = "oslc_cm:relatedChangeManagement";  //$NON-NLS-1$
    private static final String CM_LINK_URL_ID = "rdf:resource"; //$NON-NLS-1$
    private static final String CM_LINK_LABEL_ID = "oslc_cm:label"; //$NON-NLS-1$
    
    /**
     * Sent as Accept on the GET and as both Accept and Content-Type on the PUT, so both requests
     * use the change-request JSON form.
     */
    private static String APPLICATION_OSCL_CM_JSON = "application/x-oslc-cm-change-request+json"; //$NON-NLS-1$

    /**
     * Null until a GET succeeds, or when the server sends no header named exactly "ETag"; while
     * null the PUT carries no If-Match.
     */
    private String fLastETag;
    
    public CMCALMLinkOperation(Endpoint linkSource, Endpoint linkTarget, boolean isAdd, HttpAccess httpAccess) {
        super(linkSource, linkTarget, isAdd, httpAccess);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.calm.CALMLinkOperation#loadExistingLinks()
     */
    protected List<Endpoint> loadExistingLinks() throws TeamRepositoryException {
        String itemURL = getSourceURL() + "?oslc_cm.properties=" + HttpAccess.urlEncode(CM_LINK_COLLECTION_ID);           //$NON-NLS-1$
        String itemData;
        HttpAccess.Response response;
        try {
            response = getHttpAccess().performGet(itemURL, APPLICATION_OSCL_CM_JSON);
        } catch (NotLoggedInException e1) {
            // Login failures pass through unwrapped, so callers can still tell an authentication
            // demand apart from the errors reworded below.
            throw e1;
        } catch (TeamRepositoryException e1) {
            // Other failures are wrapped in a message naming the source label, worded for creating
            // or for deleting the backlink according to isAdd().
            if (isAdd())
                throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_CREATING_BACKLINK"), getSourceName(), e1.getMessage()), e1);
            else
                throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_DELETING_BACKLINK"), getSourceName(), e1.getMessage()), e1);
        }
        
        JSONObject jsItem;
        try {
            itemData = response.getContent();
            // Any IOException while reading or parsing the body is reported as a parse error
            // naming the request URL.
            jsItem = JSONObject.parse(new StringReader(itemData));
        } catch (IOException e) {
            throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_PARSING_RESOURCE_JSON"), itemURL), e); //$NON-NLS-1$
        }
        Object jsLinksObj = jsItem.get(CM_LINK_COLLECTION_ID);
        // A missing property is accepted and gives an empty list, but a value that is present and
        // not an array fails the whole load.
        if (jsLinksObj != null && !(jsLinksObj instanceof JSONArray)) {
            throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_NO_LINK_IN_RESOURCE"), CM_LINK_COLLECTION_ID)); //$NON-NLS-1$
        }
        
        JSONArray jsLinks = (JSONArray) jsLinksObj;
        List<Endpoint> links = new ArrayList<Endpoint>();
        // A missing link collection means there are no links yet
        for (int i=0; jsLinks != null && i<jsLinks.size(); i++) {
            // Array entries that are not objects are skipped, while object entries need both a
            // string URL and a string label or the load fails.
            if (jsLinks.get(i) instanceof JSONObject) {
                JSONObject linkEntry = (JSONObject) jsLinks.get(i);
                Object resource = linkEntry.get(CM_LINK_URL_ID);
                Object label = linkEntry.get(CM_LINK_LABEL_ID);

                if (!(resource instanceof String) || !(label instanceof String)) {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_PARSING_RESOURCE_JSON"), itemURL)); //$NON-NLS-1$
                }
                links.add(new Endpoint((String) resource, (String) label));
            }
        }
        
        // Read only after the body parsed, so a failed load leaves the previously remembered ETag
        // unchanged.
        fLastETag = response.getResponseHeader("ETag"); //$NON-NLS-1$
        return links;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.calm.CALMLinkOperation#storeLinks(java.util.List)
     */
    protected void storeLinks(List<Endpoint> links) throws TeamRepositoryException {
        // Each entry is written with only its URL and label, and the body holds the complete list
        // rather than a change.
        JSONArray array = new JSONArray();
        for (Endpoint link : links) {
            JSONObject linkItem = new JSONObject();
            linkItem.put(CM_LINK_URL_ID, link.getResource());
            linkItem.put(CM_LINK_LABEL_ID, link.getLabel());
            array.add(linkItem);
        }
        JSONObject jsItem = new JSONObject();
        jsItem.put(CM_LINK_COLLECTION_ID, array);
        String newContent = jsItem.toString();
    
        Map<String,String> headers = new HashMap<String, String>(2);
        headers.put("Accept", APPLICATION_OSCL_CM_JSON); //$NON-NLS-1$
        // With a remembered ETag the PUT only applies if the resource is unchanged since the last
        // GET or PUT; without one it is sent unconditionally.
        if (fLastETag != null) {
            headers.put("If-Match", fLastETag); //$NON-NLS-1$
        }
        headers.put("Content-Type", APPLICATION_OSCL_CM_JSON); //$NON-NLS-1$
        String itemURL = getSourceURL() + "?oslc_cm.properties=" + HttpAccess.urlEncode(CM_LINK_COLLECTION_ID);           //$NON-NLS-1$
        HttpAccess.Response response;
        try {
            response = getHttpAccess().performPut(itemURL, newContent, "UTF-8", headers); //$NON-NLS-1$
            // Refreshed from the PUT reply so a later revert PUT matches the version this write
            // produced.
            fLastETag = response.getResponseHeader("ETag"); //$NON-NLS-1$
        } catch (NotLoggedInException e) {
            throw e;
        } catch (TeamRepositoryException e) {
            if (isAdd())
                throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_CREATING_BACKLINK"), getSourceName(), e.getMessage()), e);
            else
                throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("CALMLink.ERROR_DELETING_BACKLINK"), getSourceName(), e.getMessage()), e);
        }
    }
}
