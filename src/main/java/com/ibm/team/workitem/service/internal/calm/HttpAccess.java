/*
 * Sends GET, POST and PUT requests to remote providers through an OAuth consumer service and
 * returns status, headers and body as a Response. Each public perform method builds an HttpCore
 * request; performHttpMethod then adds the caller's headers, derives the target host from the path
 * and hands a FriendsProcessor to the service's send. The processor copies the reply into its
 * result field and throws HttpAccessException for any status other than 200. A provider status
 * other than responded becomes NotLoggedInException or PermissionDeniedException, and URI,
 * argument or I/O failures become InternalRepositoryException.
 */
package com.ibm.team.workitem.service.internal.calm;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;

public class HttpAccess {
    public static class Response {
        /**
         * One value per header name; when the reply repeats a name, the last value read is kept.
         */
        private final Map<String, String> fHeaders;
        private final String fContent;
        private final int fStatusCode;

        public Response(int statusCode, Map<String, String> headers, String content) {
            fStatusCode = statusCode;
            fHeaders = headers;
            fContent = content;
        }
        
        public int getStatusCode() {
            return fStatusCode;
        }

        public String getContent() {
            return fContent;
        }
        
        /**
         * Lookup is an exact, case-sensitive map key, so "ETag" does not find a header sent as
         * "Etag"; null when absent.
         */
        public String getResponseHeader(String key)  {
            return fHeaders.get(key);
        }
    }

    private final IOAuthConsumerService fConsumerService;

    /**
     * Passed unchanged to every send call; starts true and can be changed between requests through
     * the setter.
     */
    private boolean fDoNotModifyResponse;
    
    public HttpAccess(IOAuthConsumerService service) {
        fConsumerService = service;
        fDoNotModifyResponse = true;
    }

    /**
     * With non-empty content the query goes out as a POST body carrying X-Method-Override: GET;
     * with null or empty content it is a plain GET. Both ask for UTF-8 and the given accept type.
     */
    public Response performGetWithExtraParameters(String path, String content, String contentType, String acceptContent)
            throws TeamRepositoryException {
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Accept", acceptContent.toString()); //$NON-NLS-1$
        headers.put("Accept-Charset", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        if (content != null && content.length() > 0) {
            headers.put("X-Method-Override", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
            return performPost(path, content, contentType, headers);
        } else {
            return performGet(path, headers);
        }
    }
    
    public Response performGet(String path, String acceptContent) throws TeamRepositoryException { 
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Accept", acceptContent.toString()); //$NON-NLS-1$
        headers.put("Accept-Charset", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        return performGet(path, headers);
    }
    
    /**
     * The path is both the request target and, in performHttpMethod, the URI that host, port and
     * scheme are taken from, so it should be an absolute URL.
     */
    public Response performGet(String path, Map<String,String> headers) throws TeamRepositoryException {
        try {
            HttpRequest outgoingRequest = new BasicHttpRequest("GET", path.toString()); //$NON-NLS-1$
            return performHttpMethod(path, outgoingRequest, headers);
        } catch (URISyntaxException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        } 
    }
    
   public Response performPost(String path, String content, String contentType, Map<String,String> headers) throws TeamRepositoryException{
           try {
            BasicHttpEntityEnclosingRequest postMethod = new BasicHttpEntityEnclosingRequest("POST", path.toString()); //$NON-NLS-1$
            
            // The body is encoded as UTF-8 whatever contentType says; contentType only sets the
            // entity's Content-Type value.
            StringEntity entity = new StringEntity(content, "UTF-8"); //$NON-NLS-1$
            entity.setContentType(contentType);
            postMethod.setEntity(entity);
            
            return performHttpMethod(path, postMethod, headers);
        } catch (URISyntaxException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        }
    }
    
    public Response performPut(String path, String content, String contentType, Map<String,String> headers) throws TeamRepositoryException{
        try {
            BasicHttpEntityEnclosingRequest putMethod = new BasicHttpEntityEnclosingRequest("PUT", path.toString()); //$NON-NLS-1$
            StringEntity entity = new StringEntity(content, "UTF-8"); //$NON-NLS-1$
            entity.setContentType(contentType);
            putMethod.setEntity(entity);
            
            return performHttpMethod(path, putMethod, headers);
        } catch (URISyntaxException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        }
    }
    
    /**
     * Carries the captured Response so callers can read the status code, headers and body of a
     * failed request, not only the message.
     */
    public static class HttpAccessException extends InternalRepositoryException {
        private static final long serialVersionUID = 1L;
        private final Response fResponse;
        
        public HttpAccessException(Response response, String message) {
            super(message);
            fResponse = response;
        }
        
        public Response getResponse() {
            return fResponse;
        }
    }
    
    private Response performHttpMethod(String path, HttpRequest outgoingRequest, Map<String,String> headers)
            throws TeamRepositoryException, IOException,  URISyntaxException {
        for (Map.Entry<String,String> header : headers.entrySet()) {
           outgoingRequest.addHeader(header.getKey(), header.getValue());
        }
        
        URI uri = new URI(path);
        // URI.getPort() is -1 when the path names no port, which HttpHost takes as the scheme's
        // default port.
        HttpHost providerHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        
        // A fresh processor per call holds that call's reply, so results of separate calls never
        // share one field.
        FriendsProcessor friendsProcessor = new FriendsProcessor(uri);
        try {
            // The returned status only says whether the provider answered; the reply itself
            // arrives through friendsProcessor.
            IOAuthConsumerService.ProviderStatus status = fConsumerService.send(providerHost, outgoingRequest, fDoNotModifyResponse, friendsProcessor);

            // PROVIDER_REQUIRES_AUTH becomes NotLoggedInException, which the link operations pass
            // on unwrapped; every other non-responded status becomes a permission error naming the
            // path.
            if (status != IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED) {
                if (status == IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
                    throw new NotLoggedInException();
                }
                throw new PermissionDeniedException(MessageFormat.format(Messages.getClientString("HttpAccess.PREDEFINED_PERMISSION_MSG"),path)); //$NON-NLS-1$
            }
           // Set by processResponse during send.
           return friendsProcessor.result;
        } catch (IllegalArgumentException e) {
            throw new InternalRepositoryException(NLS.bind(
                    Messages.getClientString("HttpAccess.ERROR_SEND"), path.toString()), e); //$NON-NLS-1$
        } 
    }
    
    
    private class FriendsProcessor implements IOAuthConsumerService.IResponseProcessor {
        /**
         * Stays null until processResponse runs.
         */
        public Response result;
        private final URI fRequestUri;
        
        public FriendsProcessor(URI uri) {
            fRequestUri = uri;
        }

        public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
            Header[] headers = response.getAllHeaders();
            Map<String, String> headersMap = new HashMap<String, String>();
            for (Header header : headers) {
                headersMap.put(header.getName(), header.getValue());
            }
            
            int status = response.getStatusLine().getStatusCode();
            // The entity's own charset is used when it declares one; UTF-8 otherwise.
            String content = EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
            
            // Built before the status check so the HttpAccessException below can carry the error
            // reply.
            result = new Response(status, headersMap, content);
            // Only 200 counts as success; a 201 or 204 reply is also thrown as an error.
            if (status != 200) {
                //Try to see whether there is a nice server message we can display
                try {
                    JSONObject errorObject = JSONObject.parse(new CharArrayReader(content.toCharArray()));
                    Object message = errorObject.get("message");
                    if (message instanceof String && ((String)message).length() > 0) {
                        throw new HttpAccessException(result, NLS.bind("Error accessing {0}: {1} {2}", //$NON-NLS-1$
                                fRequestUri.toString(), response.getStatusLine().getStatusCode(), (String)message));
                    }
                } catch (IOException e) {
                    //Do nothing, we want to show the original message in this case
                }
                // Reached when the body is not JSON or has no usable message; this text uses the
                // reason phrase and the raw body instead of the numeric code.
                throw new HttpAccessException(result, NLS.bind("Error accessing {0}: {1} {2}", //$NON-NLS-1$
                        fRequestUri.toString(),  response.getStatusLine().getReasonPhrase(), content));
            }
        }
        
    }
    
    /**
     * Percent-encodes a query value using UTF-8.
     */
    public static String urlEncode(String str) {
        return urlEncode(str, "UTF-8"); //$NON-NLS-1$
    }
    
    public static String urlEncode(String str, String encoding) {
        try {
            // URLEncoder encodes for HTML forms, so a literal plus is already %2B and the
            // replacement touches only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            String newStr = URLEncoder.encode(str, encoding);
            //URLEncoder translates spaces to +, use %20 instead
            return newStr.replaceAll("\\+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name returns the input unencoded instead of failing.
            return str;
        }
    }
    

    
    /**
     * Sets the flag handed to the consumer service on each later send; isModifingResponse returns
     * the same value.
     */
    public void setModifingResponse(boolean doNotModifyResponse) {
        fDoNotModifyResponse = doNotModifyResponse;
    }
    
    public boolean isModifingResponse() {
        return fDoNotModifyResponse;
    }
}
