/*
 * Sends HTTP requests to a repository and returns the opened HttpURLConnection after its response
 * code has been read. Each URL is built from a repository URL, a base path and a relative path.
 * Every connect path sets the request method, an optional Accept header and the caller's headers,
 * and for POST or PUT it also writes a UTF-8 form-encoded body. FormBasedAuth may then supply a
 * replacement connection, which is set up again in the same way. Credentials are kept for form
 * login and are also given to a JVM-wide default Authenticator that the constructor installs.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class HttpClient {

    private boolean DEBUG = false;
    private String fRepositoryURL;
    private String fBasePath;
    /**
     * When this is null, no Accept header is sent.
     */
    private String fAcceptContentType;
    private String fUserName, fPassword;

    /**
     * The repository URL and base path are empty, so getURL returns the relative path unchanged
     * and callers must pass a full URL.
     */
    public HttpClient(String userName, String password) {
        this("", "", userName, password); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public HttpClient(String repositoryURL, String basePath, String userName, String password) {
        this.fRepositoryURL = repositoryURL;
        this.fBasePath = basePath;
        
        // Authenticator.setDefault is process-wide, so the most recently constructed client's
        // credentials answer every HTTP authentication challenge in the JVM.
        Authenticator.setDefault (new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, password.toCharArray());
            }
        });
        
        this.fUserName = userName;
        this.fPassword = password;
    }
    
    public void setAccept(String contentType) {
        fAcceptContentType = contentType;
    }

    public HttpURLConnection connect(HttpMethod method, String relativeURL) throws IOException, AuthenticationException {
        String url = getURL(fBasePath, relativeURL);
        return connect(method, new URL(url), null, null);
    }

    public HttpURLConnection connect(HttpMethod method, String relativeURL, String queryString, Map<String, String> headers)
            throws IOException, AuthenticationException {
        String url = getURL(fBasePath, relativeURL);
        // For GET and other non-body methods the query string is added to the URL. It is still
        // passed on as postData, but setupConnection writes a body only for POST or PUT.
        if (method != HttpMethod.POST && method != HttpMethod.PUT && queryString != null && queryString.length() > 0)
            url += "?" + queryString; //$NON-NLS-1$
        return connect(method, new URL(url), queryString, headers);
    }

    public HttpURLConnection connect(HttpMethod method, URL url, String postData, Map<String, String> headers) throws IOException, AuthenticationException {
        
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        setupConnection(connection, method, postData, headers);
        
        // check for auth failure
        String baseUri = getBaseURI(URI.create(url.toString()));
        // When form login yields a new connection, that connection replaces the first one and
        // needs the same method, headers and body, so it is set up again below.
        HttpURLConnection authConnection = (HttpURLConnection) FormBasedAuth.handleFormBasedAuthentication(connection, baseUri, fUserName, fPassword);
        
        if (authConnection == null) {
            authConnection = connection;
        } else {
            setupConnection(authConnection, method, postData, headers);
        }
    
        if (DEBUG) dumpConnection(authConnection);
        authConnection.connect();

        // Force connect to determine if the connection can be established
        authConnection.getResponseCode();
        return(authConnection);
    }

    /**
     * The order matters: getOutputStream in setupFormPostData opens the connection, and
     * HttpURLConnection rejects the method or request properties once the connection is open, so
     * the body is written last. Caller headers come after Accept, so an "Accept" entry in the map
     * replaces the one from setAccept.
     */
    private void setupConnection(HttpURLConnection connection, HttpMethod method, String postData, Map<String, String> headers) throws ProtocolException, IOException {
        connection.setRequestMethod(method.name());
    
        setupAcceptHeader(connection);
    
        setupHeaders(connection, headers);
        
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            setupFormPostData(connection, postData);
        }
    }
    
    public HttpURLConnection get(URL url) throws IOException, AuthenticationException {
        return connect(HttpMethod.GET, url, null, null);
    }

    public HttpURLConnection get(String relativePath) throws IOException, AuthenticationException {
        String url = getURL(fBasePath, relativePath);
        return get(new URL(url));
    }

    private void setupAcceptHeader(HttpURLConnection urlConnection) {
        if (fAcceptContentType != null) {
            urlConnection.setRequestProperty("Accept", fAcceptContentType); //$NON-NLS-1$
        }
    }

    private void setupFormPostData(HttpURLConnection connection, String postData) throws IOException {
        if (postData == null || postData.length() == 0)
            return;

        connection.setDoOutput(true);
        connection.addRequestProperty("Content-Type", HttpUtil.MediaType.FORM_URLENCODED.toString()); //$NON-NLS-1$

        OutputStream outputStream = connection.getOutputStream();
        // The bytes are written but the stream stays open; the request is sent when connect and
        // getResponseCode run later.
        outputStream.write(postData.getBytes(HttpUtil.CharsetEncoding.UTF8.toString()));
    }

    private void setupHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers == null) return;
        
        Iterator<Entry<String, String>> it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    private String getURL(String... path) {
        StringBuilder builder = new StringBuilder();

        builder.append(fRepositoryURL);
        for (String segment : path) {
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '/' && segment.length() > 0 && segment.charAt(0) != '/')
                builder.append('/');
            else if (builder.length() > 0 && segment.length() > 0 && segment.charAt(0) == '/' && builder.charAt(builder.length() - 1) == '/')
                segment = segment.substring(1);
            builder.append(segment);
        }
        return builder.toString();
    }

    private void dumpConnection(HttpURLConnection connection) {
        System.out.println (connection.getRequestMethod() + " " + connection.getURL()); //$NON-NLS-1$
    }

    public static String urlEncode(String string) {
        try {
            // The result is form encoding, so a space becomes "+". If the charset is reported as
            // unsupported, the input is returned unencoded.
            return URLEncoder.encode(string, HttpUtil.CharsetEncoding.UTF8.toString());
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }

    public static void setupLenientSSL() {
        // null selects the platform's default trust managers
        TrustManager[] trustManagers = null;

        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // The wrapper only delegates to the verifier that was the default when this method ran.
        HostnameVerifier hv = new HostnameVerifier() {

            public boolean verify(String urlHostname, SSLSession sslSession) {
                return defaultVerifier.verify(urlHostname, sslSession);
            }
        };

        try {
            SSLContext sc = SSLContext.getInstance("SSL"); //$NON-NLS-1$
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // These defaults apply to every HttpsURLConnection opened afterwards. Any exception
            // during setup is dropped, and the previous defaults remain.
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (Exception e) {
        }
    }

    /*
     * extracts scheme + context root from an URI
     */

    public static String getBaseURI(URI uri) {
        // An opaque URI such as "mailto:x" has no authority and a null path, so null is returned.
        String protocol = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        
        if (protocol == null || authority == null || path == null) return(null);

        String[] segments = path.split("/"); //$NON-NLS-1$
        int i;

        // find first non-empty segment
        for (i = 0; i < segments.length; i++) {
            if (!segments[i].equals(new String()))
                break;
        }

        // base path is only beginning '/' if it is beyond the end
        path = "/"; //$NON-NLS-1$
        // For a path of "/", split returns an empty array, so i stays 0 and the base is just the
        // authority followed by "/".
        if (i < segments.length)
            path += segments[i] + "/"; //$NON-NLS-1$

        StringBuffer url = new StringBuffer();
        url.append(protocol).append("://").append(authority).append(path); //$NON-NLS-1$

        return (url.toString());
    }
}
