/*
 * Asks a repository's REST service whether mail import is enabled for a contributor, and turns
 * JSON error replies into chains of RestClientException. The constructor stores the repository
 * URL, always with a trailing slash, together with the credentials. getHttpClient builds one
 * HttpClient from them on first use and reuses it for every later request. isMailImporterEnabled
 * sends a GET, unwraps the SOAP-style envelope with getModelledResponseValue, then walks
 * configuration, its first child and that child's children to find the "importer" entry. Any
 * non-OK status goes through createException instead.
 */
package com.ibm.team.workitem.service.internal.importer.impl;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.service.internal.importer.IWorkItemRestClient;
import com.ibm.team.workitem.service.internal.importer.RestClientException;
import com.ibm.team.workitem.service.internal.importer.oslc.IContributor;
import com.ibm.team.workitem.service.internal.importer.util.AuthenticationException;
import com.ibm.team.workitem.service.internal.importer.util.HttpClient;
import com.ibm.team.workitem.service.internal.importer.util.HttpConstants;
import com.ibm.team.workitem.service.internal.importer.util.HttpMethod;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * IWorkItemRestClient implementation.
 */
public class WorkItemRestClient implements IWorkItemRestClient {

	private String fRepositoryURL;
	private String fUserName;
	private String fPassword;
	/**
	 * Stays null until getHttpClient first runs.
	 */
	private HttpClient fHttpClient = null;
	
    /**
     * JSON keys used to walk the mail configuration tree returned by the service.
     */
    private final static String CONFIGURATION = "configuration";
    private final static String CHILDREN = "children";
    private final static String IMPORTER = "importer";
    private final static String ID = "id";
    private final static String VALUE = "value";
    
    private final static String ACCEPT_HEADER = "Accept";
    private final static String ACCEPT_CHARSET_HEADER = "Accept-Charset";
    private final static String CONTENT_TYPE_HEADER = "Content-Type";
    private final static String JSON_MEDIA_TYPE = "text/json";
    private final static String UTF8_CHARSET_NAME = "UTF-8";
    
    /**
     * The key for the error code in the JSON response.
     */
    public static final String ERROR_CODE_KEY = "errorCode";
    /**
     * The key for the error message in the JSON response.
     */
    public static final String ERROR_MSG_KEY = "errorMessage";
    /**
     * The key for the error trace in the exception.
     */
    public static final String ERROR_TRACE_KEY = "errorTrace";
    /**
     * The key for the error marshall in the JSON response.
     */
    public static final String ERROR_TRACE_MARSHALL_KEY = "errorTraceMarshall";
    /**
     * The key for the class name in the JSON response.
     */
    public static final String ERROR_TRACE_CLASSNAME = "errorTraceClassName";
    /**
     * The key for the method name in the JSON response.
     */
    public static final String ERROR_TRACE_METHODNAME = "errorTraceMethodName";
    /**
     * The key for the file name in the JSON response.
     */
    public static final String ERROR_TRACE_FILENAME = "errorTraceFileName";
    /**
     * The key for the line number in the JSON response.
     */
    public static final String ERROR_TRACE_LINENUM = "errorTraceLineNumber";
    /**
     * The key for the nested error in the JSON response.
     */
    public static final String NESTED_ERROR_KEY = "nestedError";
    
	/**
	 * Constructor.
	 * @param repositoryURL The repository URL.
	 * @param userName The user id.
	 * @param password The password.
	 */
	public WorkItemRestClient(String repositoryURL, String userName, String password) {
		
		// Normalizes the base so it always ends in one added slash: "repo" becomes "repo/", while
		// "repo/" is kept as is; a null URL throws NullPointerException here.
		if (!repositoryURL.endsWith("/")) {
			fRepositoryURL = repositoryURL + "/";
		} else {
			fRepositoryURL = repositoryURL;
		}
		fUserName = userName;
		fPassword = password;
	}
	
	public boolean isMailImporterEnabled(IContributor contributor) throws RestClientException {
		try {
            String mailConfigURL = "service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/contributorMailConfigDTO";
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(ACCEPT_HEADER, JSON_MEDIA_TYPE);
            headers.put(ACCEPT_CHARSET_HEADER, UTF8_CHARSET_NAME);
            // Produces the value "text/json;charset=UTF-8".
            headers.put(CONTENT_TYPE_HEADER, String.format("%s;charset=%s", JSON_MEDIA_TYPE, UTF8_CHARSET_NAME));
            // If getUuid returns null, string concatenation yields the literal query "uuid=null".
            String queryString = "uuid=" + contributor.getUuid();
            JSONObject mailConfig = null;

            HttpURLConnection response = getHttpClient().connect(HttpMethod.GET, 
            		mailConfigURL, 
            		queryString,
            		headers);

            int rc = response.getResponseCode();
            // A failed call is answered with the server's JSON error body, read from the error
            // stream and rebuilt as an exception with the server's trace.
            if (rc != HttpConstants.RESPONSE_OK) {
                throw createException(JSONObject.parse(new InputStreamReader(response.getErrorStream())));
            }
            
            JSONObject jsonResponse = JSONObject.parse(new InputStreamReader(response.getInputStream()));
            // Yields null if any level of the envelope is missing, which the null checks below
            // turn into a false result.
            jsonResponse = (JSONObject) getModelledResponseValue(jsonResponse, false);
            
            if (jsonResponse != null)
                mailConfig = (JSONObject)jsonResponse.get(CONFIGURATION);

            JSONArray mailConfigProperties = null;
            JSONObject mailConfigProperty = null;
            JSONArray mailConfigDomains = null;
            JSONObject mailConfigDomain = null;
                 
            if (mailConfig != null) {
                mailConfigProperties = (JSONArray)mailConfig.get(CHILDREN);
            }

            // Only the first configuration property is inspected; its children are the domains
            // searched below.
            if (mailConfigProperties != null) {
                mailConfigProperty  = (JSONObject)mailConfigProperties.get(0);	
            }

            if (mailConfigProperty != null) {
                mailConfigDomains = (JSONArray)mailConfigProperty.get(CHILDREN);
            }

            if (mailConfigDomains != null){
                for (Iterator iterator2 = mailConfigDomains.iterator(); iterator2.hasNext();) {
                    mailConfigDomain = (JSONObject)iterator2.next();
                    String id = (String)mailConfigDomain.get(ID);
                    // The first domain whose id is "importer" decides the result, and later
                    // domains are not examined.
                    if (IMPORTER.equals(id)) {
                            
                        JSONArray importerProperties = (JSONArray)mailConfigDomain.get(CHILDREN);
                        JSONObject importerProperty = (JSONObject)importerProperties.get(0);
                        // Boolean.parseBoolean gives true only for "true" in any letter case; null
                        // or any other text gives false.
                        return Boolean.parseBoolean((String) importerProperty.get(VALUE));
                     }
                }
            }
        } catch (IOException ie) {
            // I/O and authentication failures are rethrown as RestClientException, keeping the
            // message and the original cause.
            throw new RestClientException(ie.getMessage(), ie);
        } catch (AuthenticationException e) {
            throw new RestClientException(e.getMessage(), e);
        }		
        // Reached when the configuration path is incomplete or no "importer" domain exists.
        return false;
	}

	/**
	 * Create a new RestClientException from the given JSON error object.
	 * @param obj The JSON exception response object.
	 * @return a debug-oriented exception representation
	 */
	private RestClientException createException(JSONObject obj) {
		if (obj == null) {
			throw new IllegalArgumentException("obj must not be null");
		}
		
		// Builds the exception from errorMessage, replays the server's stack frames from
		// errorTraceMarshall, and turns nestedError into the cause.
		String msg = (String)obj.get(ERROR_MSG_KEY);
		JSONArray trace = (JSONArray) obj.get(ERROR_TRACE_MARSHALL_KEY);
		ArrayList<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
		if (trace != null) {
			for (Object traceElem : trace) {
				if (traceElem instanceof JSONObject) {
					JSONObject traceObj = (JSONObject)traceElem;
						// The line number arrives as a JSON Long and is narrowed to int; each
						// frame keeps the server's class, method and file names.
						StackTraceElement elem = new StackTraceElement(
								(String)traceObj.get(ERROR_TRACE_CLASSNAME), 
								(String)traceObj.get(ERROR_TRACE_METHODNAME), 
								(String)traceObj.get(ERROR_TRACE_FILENAME), 
								((Long)traceObj.get(ERROR_TRACE_LINENUM)).intValue());
						stackTrace.add(elem);
				} else {
					// Any element of the trace array that is not a JSON object aborts the
					// conversion.
					throw new IllegalStateException("Unexpected object in response: " + traceElem.getClass().getName());
				}	
			}
		}
		JSONObject nestedObj = (JSONObject) obj.get(NESTED_ERROR_KEY);
		Exception nestedException = null;
		if (nestedObj != null) {			
			// Recurses once per nesting level, so an error with one nestedError gives an exception
			// whose cause is built the same way.
			nestedException = createException(nestedObj);
		}
		RestClientException ex = null;
		if (nestedException == null) {
			ex = new RestClientException(msg);			
		} else {
			ex = new RestClientException(msg, nestedException);	
		}
		// The local stack trace is replaced only when the server sent frames; otherwise the
		// exception keeps the trace from its construction here.
		if (!stackTrace.isEmpty() ) {
			ex.setStackTrace(stackTrace.toArray(new StackTraceElement[stackTrace.size()]) );
		}
		return ex;
	}
	
    /**
     * Walks soapenv:Body, then response, then returnValue, then "values" or "value" depending on
     * multiple, and stops with null at the first missing level.
     */
    private Object getModelledResponseValue(JSONObject response, boolean multiple) {
        response = (JSONObject)response.get("soapenv:Body");
        if (response != null ) response = (JSONObject) response.get("response"); 
        if (response != null ) response = (JSONObject) response.get("returnValue");
        if (response != null ) response = (JSONObject) response.get(multiple ? "values" : "value");
        return response;
    }
    
    /**
     * The HttpClient is built on the first call with an empty second argument and the stored
     * credentials, and the same instance is returned afterwards.
     */
    private HttpClient getHttpClient() {
    	if (fHttpClient == null) {
    		fHttpClient = new HttpClient(fRepositoryURL, "", fUserName, fPassword);
    	}
    	return fHttpClient;
    }
	
}
