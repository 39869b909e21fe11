/*
 * Logs a client in to a server that asks for form-based login, then returns a fresh connection
 * that carries the session cookie. handleFormBasedAuthentication installs JazzSessionCookieHandler
 * as the JVM-wide default cookie handler if none is set. It then checks the first response for the
 * auth-required header and only then posts credentials to the login servlet. Every response the
 * URL connections receive passes its Set-Cookie headers to the default handler, which keeps them
 * per host and adds them as a Cookie header to later requests. A login counts as successful only
 * on a 302 redirect whose Location does not name the failed page, followed by a GET of the same
 * login URL.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FormBasedAuth {

    // header for authentication request returned from a resource
    private static final String FORM_AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

    // authentication messages from servlet, returned in the reponse header above:
    private static final String FORM_AUTH_REQUIRED_MSG = "authrequired";

    /**
     * Header value for rejected credentials; any other non-null value of the header also makes the
     * login throw.
     */
    private static final String FORM_AUTH_FAILED_MSG = "authfailed";

    // URI for the login servlet
    private static final String FORM_AUTH_URI = "/j_security_check";

    /**
     * Searched for as a substring of a redirect's Location, so a rejected login is caught even
     * though it arrives with the same 302 status as a successful one.
     */
    private static final String FORM_AUTH_FAILED_URI = "/auth/authfailed";

    // fields passed in to the servlet to keep track of user and password
    private static final String FORM_AUTH_USER_FIELD = "j_username";

    private static final String FORM_AUTH_PASSWORD_FIELD = "j_password";


    /**
     * Matches the body built by the four-argument formBasedAuthenticate.
     */
    private static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final String LOCATION_HEADER = "Location";

    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    
    /**
     * Header name under which get returns cookies; the URL connection adds its values to the
     * outgoing request.
     */
    private static final String COOKIE = "Cookie";

    /**
     * Both this name and SET_COOKIE_HEADER2 are accepted by put, compared case-insensitively.
     */
    private static final String SET_COOKIE_HEADER = "Set-Cookie";

    private static final String SET_COOKIE_HEADER2 = "Set-Cookie2";

    private static final String CONNECTION_HEADER = "Connection";

    /**
     * Sent on login requests and on the returned connection so the server closes the socket after
     * each response.
     */
    private static final String CLOSE_CONNECTION = "close";

    /**
     * The only cookie attribute kept by extractCookie, matched case-insensitively; Domain,
     * Expires, Secure and the rest are dropped.
     */
    private static final String COOKIE_PATH = "Path";

    private static final String UTF8_CHARSET_NAME = "UTF-8";

    /**
     * In-memory cookie store keyed by lowercased host only, so the port and scheme play no part: a
     * cookie set by one port of a host is sent to every port of that host.
     */
    public static class JazzSessionCookieHandler extends CookieHandler {
        
        /**
         * Puts cookies of the same name in order of path specificity, a path that extends another
         * coming first, e.g. /jazz/web before /jazz. Different names or unrelated paths compare
         * equal, and Collections.sort is stable, so those keep their order.
         */
        private static class CookiePathComparator implements Comparator<CookieStruct> {
            public int compare(CookieStruct c1, CookieStruct c2) {
                if (c1 == c2) return 0;
                
                if (!c1.name.equals(c2.name)) return 0;
                
                // Identical paths fall here too and return -1, but a host's set never holds two
                // cookies with the same name and path.
                if (c1.path.startsWith(c2.path)) return -1;
                if (c2.path.startsWith(c1.path)) return 1;
                
                return 0;
            }
        }

        /**
         * Builds the Cookie header for a request from the cookies of the URI's host whose path is
         * a prefix of the request path. For example, a request for /jazz/web/x gets cookies with
         * path /jazz and /jazz/web but not /ccm. The result is always a new map, and it is empty
         * when the host has no cookies.
         */
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
            if (uri == null) {
                throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
            }
            if (requestHeaders == null) {
                throw new IllegalArgumentException("requestHeaders must not be null"); //$NON-NLS-1$
            }

            // getDomain throws NullPointerException for a URI that has no host.
            Set<CookieStruct> cookies = fCookieMap.get(getDomain(uri));

            if (cookies == null || cookies.size() == 0) return new HashMap<String, List<String>>();
            
            String uriPath = uri.getPath();
            
            List<CookieStruct> foundCookies = new ArrayList<CookieStruct>();
            for(CookieStruct cookie : cookies) {
                // A cookie sent without a Path attribute keeps its empty path, and an empty prefix
                // matches every request path.
                if (pathMatches(uriPath, cookie.path)) {
                    foundCookies.add(cookie);
                }
            }
            
            // Sorts foundCookies in place; that list is local, so the stored set is not reordered.
            List<String> cookiePaths = sortAndFormat(foundCookies);
            
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            map.put(COOKIE, cookiePaths);
            
            return map;
        }

        /**
         * Unlike get, put checks no arguments, so a null map throws NullPointerException. Only
         * Set-Cookie and Set-Cookie2 entries are read, and an entry with a null key, such as the
         * status line in HttpURLConnection's header map, is skipped.
         */
        public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
            Iterator<Entry<String, List<String>>> it = responseHeaders.entrySet().iterator();
            
            while (it.hasNext()) {
                Entry<String, List<String>> entry = it.next();
                
                String key = entry.getKey();
                if (key == null || !((key.equalsIgnoreCase(SET_COOKIE_HEADER)) || (key.equalsIgnoreCase(SET_COOKIE_HEADER2)))) {
                    continue;
                }
                
                List<String> cookieStrings = entry.getValue();
                if (cookieStrings != null)
                    updateCookieMap(uri, cookieStrings);
            }
        }
        
        /**
         * Turns each header value into one cookie and files it under the URI's host. The map lock
         * is taken once per cookie, so a reader may see some of a response's cookies before the
         * rest.
         */
        private void updateCookieMap(URI uri, List<String> cookies) {
            String domain = getDomain(uri);
            
            Iterator<String> it = cookies.iterator();
            
            while (it.hasNext()) {
                CookieStruct cookie = extractCookie(it.next());
                
                synchronized(fCookieMap) {
                    Set<CookieStruct> loginCookies = fCookieMap.get(domain);
                    if (loginCookies == null) {
                        loginCookies = new HashSet<CookieStruct>();
                        fCookieMap.put(domain, loginCookies);
                    }
                    
                    // new cookie replaces an old one
                    if (loginCookies.contains(cookie))
                        loginCookies.remove(cookie);
                    
                    // The remove just before this makes it a replacement: HashSet.add leaves an
                    // equal element in place, so without it the old value would stay.
                    loginCookies.add(cookie);
                }
            }
        }
        
        /**
         * Parses one header value, e.g. 'JSESSIONID=abc; Path=/jazz; HttpOnly': the first segment
         * gives the name and value, and a later Path segment gives the path. Parsing stops at the
         * first attribute without '=', so in that example HttpOnly ends it after the path is
         * already set. Input that cannot be parsed yields a cookie with an empty name, which
         * sortAndFormat never sends.
         */
        private CookieStruct extractCookie(String cookieString) {
            CookieStruct cookie = new CookieStruct();
            
            StringTokenizer tokenizer = new StringTokenizer(cookieString, ";");
            // An empty value, or one made only of ';', has no tokens.
            if (!tokenizer.hasMoreTokens()) return(cookie);
            
            // first field is the cookie info
            String token = tokenizer.nextToken();
            int ndx = token.indexOf('=');
            // A first segment without '=' leaves the name empty.
            if (ndx == -1) return(cookie);

            cookie.name = token.substring(0, ndx).trim();
            // 'name=' ends at '=' and gets an empty value.
            if (ndx == token.length() - 1)
                cookie.value = new String();
            else
                cookie.value = token.substring(ndx + 1).trim();
            
            // split rest of the fields of the cookie
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                ndx = token.indexOf('=');
                // A Path that follows a bare flag such as Secure is never reached.
                if (ndx == -1) return(cookie);
                
                String name = token.substring(0, ndx).trim();
                String value = null;
                // 'Path=' with nothing after it leaves value null, and that null becomes the
                // cookie's path.
                if (ndx == token.length() - 1)
                    ;
                else
                    value = token.substring(ndx + 1).trim();

                // A later Path segment overrides an earlier one.
                if (name.equalsIgnoreCase(COOKIE_PATH)) {
                    cookie.path = value;
                }
            }

            return(cookie);
        }
        
        /**
         * Plain string prefix test, not aligned to segments: cookie path /jazz also matches
         * request path /jazzy. The reference check returns true when both are null.
         */
        private boolean pathMatches(String basePath, String pathMatch) {
            if (basePath == pathMatch) return true;
            if (basePath == null || pathMatch == null) return false;
            
            if (basePath.startsWith(pathMatch))
                return true;
            else
                return false;
        }
        
        /**
         * Returns one 'name=value' string per cookie, each becoming a separate value of the Cookie
         * header.
         */
        private List<String> sortAndFormat(List<CookieStruct> cookies) {

            Collections.sort(cookies, new CookiePathComparator());
            
            List<String> cookieHeader = new ArrayList<String>();
            
            // cookies with the same name are ordered from the most specific path to the broadest one
            for (CookieStruct cookie : cookies) {
                // Skips the empty-named cookies that extractCookie produces from unparsable
                // headers.
                if (cookie.name.length() == 0) continue;
                
                String cookieString = String.format("%s=%s", cookie.name, cookie.value);
                cookieHeader.add(cookieString);
            }
            
            return cookieHeader;
        }
        
        private static String getDomain(URI uri) {
            // Lowercasing lets 'Host.Example' and 'host.example' share one entry.
            return uri.getHost().toLowerCase();
        }
        
        /**
         * Host to cookie set, held by this handler instance and used by every connection while it
         * is the default handler. Writes synchronize on this map.
         */
        private final Map<String, Set<CookieStruct>> fCookieMap = new HashMap<String, Set<CookieStruct>>();
                
        /**
         * Identity is name plus path, with value ignored, so a new value for the same name and
         * path replaces the stored one. All fields start as empty strings.
         */
        private static class CookieStruct {
            public String name = new String();
            public String value = new String();
            public String path = new String();
            
            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                
                if (o == null)
                    return false;

                if (!(o instanceof CookieStruct)) {
                    return false;
                }

                CookieStruct that = (CookieStruct) o;

                return this.path.equals(that.path) && this.name.equals(that.name);
            }

            @Override
            public int hashCode() {
                // Concatenation lets different pairs share a hash, e.g. path '/a' with name 'b'
                // and path '/ab' with an empty name both hash '/ab'. equals still tells them
                // apart.
                return (this.path + this.name).hashCode();
            }
        }
    }

    /**
     * Cover method to login with Form based Authentication
     * 
     * @param urlCon connection whose response is checked for an authentication request
     * @param requestUrl base URI used for the login and the new connection
     * @param userName
     * @param password
     * @return a new connection after a login, or null if no login was requested
     * @throws IOException
     */
    
    public static URLConnection handleFormBasedAuthentication (URLConnection urlCon, String requestUrl, String userName, String password) throws IOException, AuthenticationException {
        
        // check if cookie handler is set - if not, set it (we need to always have one) 
        if (CookieHandler.getDefault() == null) {
            // Installing a handler here means the login responses are processed and the session
            // cookie is replayed on the connection returned below. A handler that is already
            // installed is kept instead.
            JazzSessionCookieHandler cookieHandler = new JazzSessionCookieHandler();
            CookieHandler.setDefault(cookieHandler);
        }
        
        // Reading a header makes urlCon send its request if it has not already.
        String formAuthMsg = urlCon.getHeaderField(FORM_AUTH_HEADER);
        
        // Only the exact 'authrequired' value triggers a login. A missing header or any other
        // value returns null and leaves urlCon as it was.
        if (!FORM_AUTH_REQUIRED_MSG.equals(formAuthMsg))
            return(null);

        //  login and return a new URL with session cookie establish
        formBasedAuthenticate(requestUrl, userName, password);

        // create a fresh connection with ownership of the cookie stored on the CookieHandler
        URL urlObj = new URL(requestUrl);
        // urlCon has already received its response and cannot be sent again, so a new connection
        // to the same URL is opened. The default cookie handler adds the session cookie when that
        // connection connects.
        urlCon = urlObj.openConnection();
        urlCon.addRequestProperty(CONNECTION_HEADER, CLOSE_CONNECTION);
        
        return(urlCon);
    }

    /**
     * Remove trailing '/' to ensure consistent URL processing
     * 
     * @param uri
     * @return the uri without one trailing separator
     */
    
    private static String trimTrailingSlash(String uri) {
        if (uri == null) return(uri);
        
        if (uri.endsWith("/") || uri.endsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
            int len = uri.length();
            if (len > 1)
                return(uri.substring(0, len - 1));
            else
                return(new String());
        }
        
        return(uri);
    }
    
    /**
     * Posts the credentials to the login servlet under uri. It returns normally only when the
     * reply is a 302 with no auth header and a Location that does not name the failed page,
     * followed by a GET of the same login URL; every other outcome throws.
     */
    private static void formBasedAuthenticate(String uri, String userName, String password) throws IOException, AuthenticationException 
    {
        uri = trimTrailingSlash(uri);
        int status = 0;

        // login servlet URI relative to the repository URI
        String authURLString = uri + FORM_AUTH_URI;
        URL authURL = null;

        try {
            authURL = new URL(authURLString);
        } catch (MalformedURLException mfue) {
            throw new AuthenticationException(NLS.bind(Messages.getString("FormBasedAuth.ERROR_INVALID_AUTH_URL"), authURLString)); //$NON-NLS-1$
        }

        // The cast expects an http or https URL; any other scheme throws ClassCastException here.
        HttpURLConnection authConnection = (HttpURLConnection) authURL.openConnection();

        if (authConnection instanceof HttpsURLConnection) {
            setupLazySSLSupport(authConnection);
        }

        authConnection.setRequestMethod(HttpMethod.POST.name());
        authConnection.addRequestProperty(CONTENT_TYPE_HEADER, FORM_URL_ENCODED_CONTENT_TYPE);
        // close connection after the request
        authConnection.addRequestProperty(CONNECTION_HEADER, CLOSE_CONNECTION);
        authConnection.setDoOutput(true);
        // Redirects are not followed so the 302 status and its Location header can be checked
        // below.
        authConnection.setInstanceFollowRedirects(false);

        // send POST request with authentication parameters
        formBasedAuthenticate(authConnection, uri, userName, password);

        // process first request
        try {
            // Any Throwable from sending the request or reading the reply, including connection
            // errors, becomes an AuthenticationException that keeps the cause.
            status = authConnection.getResponseCode();
        } catch (Throwable t) {
            throw new AuthenticationException(NLS.bind(Messages.getString("FormBasedAuth.ERROR_LOGIN"), t.getMessage()), t); //$NON-NLS-1$
        }

        String authResponse = authConnection.getHeaderField(FORM_AUTH_HEADER);
        // Any auth header at all on the login reply means failure, whichever message it carries.
        if (authResponse != null) {
            if (authResponse.equals(FORM_AUTH_REQUIRED_MSG)) {
                throw new AuthenticationException(NLS.bind(Messages.getString("FormBasedAuth.ERROR_PROTECTED_RESOURCE"), FORM_AUTH_URI)); //$NON-NLS-1$
            } else if (authResponse.equals(FORM_AUTH_FAILED_MSG)) {
                throw new AuthenticationException(Messages.getString("FormBasedAuth.ERROR_INVALID_CREDS")); //$NON-NLS-1$
            } else {
                // not a status we are aware of, throw exception
                throw new AuthenticationException(NLS.bind(Messages.getString("FormBasedAuth.ERROR_UNEXPECTED_SERVLET_RESPONSE"), //$NON-NLS-1$
                                                           FORM_AUTH_REQUIRED_MSG, FORM_AUTH_FAILED_MSG, authResponse));
            }
        }

        // a redirect is expected after a successful authentication
        if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
            String location = authConnection.getHeaderField(LOCATION_HEADER);
            if (location != null && location.indexOf(FORM_AUTH_FAILED_URI) != -1) {
                throw new AuthenticationException(Messages.getString("FormBasedAuth.ERROR_INVALID_CREDS")); //$NON-NLS-1$
            }
            
            // request the login URI again with GET
            authConnection = (HttpURLConnection) authURL.openConnection();

            if (authConnection instanceof HttpsURLConnection) {
                setupLazySSLSupport(authConnection);
            }

            // A second request to the login URL, this time a GET; the cookie handler adds the
            // cookies stored from the POST reply.
            authConnection.setRequestMethod(HttpMethod.GET.name());
            authConnection.addRequestProperty(CONNECTION_HEADER, CLOSE_CONNECTION);
            authConnection.setDoInput(true);
            authConnection.setInstanceFollowRedirects(false);
               
            authConnection.connect();
            status = authConnection.getResponseCode();
            // getInputStream throws IOException for error statuses, and that exception propagates
            // unwrapped instead of as AuthenticationException.
            authConnection.getInputStream().close();
            authConnection.disconnect();
                  
        } else {
            // Any status other than 302, 200 and 303 included, is reported with the expected and
            // the actual code.
            throw new AuthenticationException(NLS.bind(Messages.getString("FormBasedAuth.ERROR_UNEXPECTED_URI_RESPONSE"), //$NON-NLS-1$
                                                       authURLString, HttpURLConnection.HTTP_MOVED_TEMP, status));
        }
    }

    /**
     * Writes the URL-encoded form body, e.g. user 'a b' and password 'p&q' give
     * 'j_username=a+b&j_password=p%26q'. getOutputStream starts the connection, so request
     * properties must be set before this call. A null user name or password makes URLEncoder throw
     * NullPointerException.
     */
    private static void formBasedAuthenticate(HttpURLConnection authConnection, String repoURI, String userName, String password) throws IOException {
        // set up POST with username/password form params
        OutputStream stream = authConnection.getOutputStream();
        try {
            StringBuilder content = new StringBuilder();

            content.append(FORM_AUTH_USER_FIELD).append('=').append(URLEncoder.encode(userName, UTF8_CHARSET_NAME)).append('&')
                    .append(FORM_AUTH_PASSWORD_FIELD).append('=').append(URLEncoder.encode(password, UTF8_CHARSET_NAME));

            stream.write(content.toString().getBytes(UTF8_CHARSET_NAME));
        } finally {
            // Closed in finally so the stream is released even when encoding or writing fails.
            stream.close();
        }

        // The connection was already opened by getOutputStream, so this connect does nothing more;
        // the caller reads the response.
        authConnection.connect();
    }

    /**
     * This method applies the platform's default checks on SSL certificates and host names. Ideally, this method should ask the user whether the certificate is trusted, and then either ignore or
     * check certificates based on the user's input.
     */
    
    public static void setupLazySSLSupport(URLConnection urlConnection) {
        
        // Connections that are not HTTPS are returned untouched, so callers may pass any
        // connection.
        if (!(urlConnection instanceof HttpsURLConnection))
            return;

        // null selects the platform's default trust managers
        TrustManager[] trustManagers = null;

        // Looks up the default verifier on each check, so a default changed after this call still
        // applies.
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String urlHostname, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostname, sslSession);
            }
        };

        SSLContext sc = null;
        try {
            // If getInstance or init throws, the exception is dropped and the connection keeps its
            // own socket factory; only the hostname verifier is then replaced.
            sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered.
            sc.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }

        if (sc != null)
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());

        ((HttpsURLConnection) urlConnection).setHostnameVerifier(hv);
    }
}
