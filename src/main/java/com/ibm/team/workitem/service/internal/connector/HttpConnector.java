/*
 * Fetches an XML document over HTTP and turns it into a table of response entries for the work
 * item connector framework. get either hands off to the platform's OAuth-capable client or builds
 * its own Apache HttpClient, with configured timeouts, redirect limits, optional certificate
 * acceptance, request and response logging interceptors and basic or form-based login. It then
 * reads the body in the declared charset. Both paths pass the XML to extractColumns, which parses
 * it, selects row nodes with an XPath and builds one entry per node, either from named column
 * XPaths or by flattening the node recursively. Every log call goes through a helper that does
 * nothing when the caller passed no log, and the static header and charset sets are filled only in
 * the static initializer and then used as lower-case lookups.
 */
package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.HttpHeaders;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.SecureDocumentBuilderFactory;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.transport.client.SSLContextUtil;
import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.workitem.api.common.connectors.ConnectorException;
import com.ibm.team.workitem.api.common.connectors.HttpConnectorParameters;
import com.ibm.team.workitem.api.common.connectors.IHttpConnector;
import com.ibm.team.workitem.api.common.connectors.ILog;
import com.ibm.team.workitem.api.common.connectors.IResponse;
import com.ibm.team.workitem.api.common.connectors.IResponseEntry;
import com.ibm.team.workitem.common.internal.util.BOMAwareInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpConnector extends AbstractService implements IHttpConnector {

	/**
	 * Timeouts that the work item component configuration can override; each constant pairs a
	 * configuration key with a default, two minutes (120000 ms) to connect and three minutes
	 * (180000 ms) of socket inactivity.
	 */
	public enum ConfigurableTimeoutParams {
		CONNECTION_TIMEOUT("http.connector.connection.timeout", (int)TimeUnit.MINUTES.toMillis(2)), //$NON-NLS-1$
		SO_TIMEOUT("http.connector.so.timeout", (int)TimeUnit.MINUTES.toMillis(3));	//$NON-NLS-1$

		private final int fDefault;
		private final String fConfigurationName;
		ConfigurableTimeoutParams(String configurationName, int defaultValue) {
			fDefault = defaultValue;
			fConfigurationName = configurationName;
		}

		/**
		 * Reads the configured value as an integer number of milliseconds. Any failure along the
		 * way logs a warning naming the key and falls back to the default, for example a missing
		 * configuration entry, a null value, or text such as "2m" that Integer.parseInt rejects.
		 * The parsed number is returned without further range checks.
		 */
		public int getValueInMilliseconds(IComponentConfigurationService configurationService,ILog log) {
			try {
				IComponentConfiguration componentConfiguration = configurationService.getConfiguration("com.ibm.team.workitem"); //$NON-NLS-1$
				String val = componentConfiguration.getConfiguration(fConfigurationName).getValue();
				return Math.min(Integer.parseInt(val),Integer.MAX_VALUE);
			} catch (Exception e) {
				log(log,NLS.bind(Messages.getString("HttpConnector.WARNING_CONFIGURATION_VALUE"), fConfigurationName, new Object[0]), e.getMessage());
				return fDefault;
			}

		}

		public int getDefault() {
			return fDefault;
		}

		public String getConfigurationName() {
			return fConfigurationName;
		}
	}

	


/**
 * Lower-case names of charsets that may start with a byte order mark; get checks the lower-cased
 * response charset against this set to decide whether to wrap the stream in BOMAwareInputStream.
 */
private static Set<String> fgCharsetsWithByteOrderMarks;
	/**
	 * Request headers whose values the request interceptor logs as ***. Names are lower case and
	 * matched against Locale.ROOT lower-cased header names, so "Authorization" and "COOKIE" both
	 * match.
	 */
	private static Set<String> fgCencoredRequestHeaders;
	/**
	 * Response headers masked the same way by the response interceptor.
	 */
	private static Set<String> fgCencoredResponseHeaders;

	static {
		fgCharsetsWithByteOrderMarks = new HashSet<String>();
		//standard charsets with BOM support
		fgCharsetsWithByteOrderMarks.add("utf-8"); //$NON-NLS-1$
		fgCharsetsWithByteOrderMarks.add("utf-16be"); //$NON-NLS-1$
		fgCharsetsWithByteOrderMarks.add("utf-16le"); //$NON-NLS-1$
		fgCharsetsWithByteOrderMarks.add("utf-32be"); //$NON-NLS-1$
		fgCharsetsWithByteOrderMarks.add("utf-32le"); //$NON-NLS-1$

		fgCencoredRequestHeaders = new HashSet<String>();
		fgCencoredRequestHeaders.add("authorization"); //$NON-NLS-1$
		fgCencoredRequestHeaders.add("cookie");	//$NON-NLS-1$

		fgCencoredResponseHeaders = new HashSet<String>();
		fgCencoredResponseHeaders.add("set-cookie"); //$NON-NLS-1$
	}

	/**
	 * Masks a password query parameter for logging. The pattern runs from the first "name=" to the
	 * end of the string, so everything after it is dropped too: with passParam "pw",
	 * "/login?user=a&pw=x&next=1" becomes "/login?user=a&pw=***". passParam is used as a regular
	 * expression exactly as given.
	 */
	private String filterPasswordFromURI(String passParam, String uri) {
		return uri.replaceFirst(String.format("%s=.*", passParam), String.format("%s=***", passParam)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs one retrieval and returns its rows. A ConnectorException is logged and rethrown
	 * unchanged. Every other exception, including failures inside the OAuth path and runtime
	 * errors, is logged and wrapped in a ConnectorException that names the URL, adding the cause
	 * message when there is one.
	 */
	@Override
	public IResponse get(
			final HttpConnectorParameters params)
			throws ConnectorException {
		IResponseEntry[] result = null;
		try {
			if (params.useOAuth) {
				return performGetWithOAuth(params);
			} else {
				// Connection settings for the self-built client: configured timeouts, automatic
				// redirects, at most five hops, and no revisiting of a URL already seen in the
				// chain.
				HttpParams p = new BasicHttpParams();
				setTimeouts(params, p);
				p.setParameter(ClientPNames.HANDLE_REDIRECTS, true);
				p.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
				p.setParameter(ClientPNames.MAX_REDIRECTS, 5);

				AbstractHttpClient httpclient = null;
				DefaultHttpClient client;
				// When invalid certificates are to be ignored, the client gets a single-connection
				// manager over a scheme registry whose HTTPS factory accepts any certificate and
				// host name; otherwise the default client setup is used.
				if (params.ignoreInvalidCertificates) {

					SchemeRegistry registry = getAcceptAllCertificatesContext();
					ClientConnectionManager cm = new SingleClientConnManager(p, registry);
					client = new DefaultHttpClient(cm, p);
					log(params.log, Messages.getString("HttpConnector.IGNORE_INVALID_SSL"));	//$NON-NLS-1$
				} else {
					client = new DefaultHttpClient(p);
				}


				// Logs every outgoing request, including redirects and the login requests made by
				// authenticate, because the interceptor is registered before authenticate runs.
				// The entry shows the method and the URI with the form password parameter masked,
				// then each header on its own <br> line, masking credentials and HTML-escaping the
				// rest.
				client.addRequestInterceptor(new HttpRequestInterceptor() {
					@Override
					public void process(HttpRequest request, HttpContext context)

							throws HttpException, IOException {
						RequestLine line = request.getRequestLine();
						StringBuilder requestLine = new StringBuilder();
						requestLine.append(String.format(
								"%s %s", line.getMethod(), filterPasswordFromURI(params.formBasedAuthenticationPasswordInputName, line.getUri()))); //$NON-NLS-1$
						for (Header header : request.getAllHeaders()) {
							if (fgCencoredRequestHeaders.contains(header.getName().toLowerCase(Locale.ROOT))) {
								requestLine.append(String.format("<br>%s: ***", header.getName())); //$NON-NLS-1$

							} else {
								requestLine.append(String.format(

										"<br>%s: %s", header.getName(), escapeHtml(header.getValue()))); //$NON-NLS-1$
							}


						}

						String logMessage = String.format(
								"<span style=\"font-family: monospace,'Courier New';\">%s</span>", requestLine.toString()); //$NON-NLS-1$

						log(params.log, Messages.getString("HttpConnector.ISSUE_NEW_HTTP_REQUEST"), logMessage); //$NON-NLS-1$
					}

				});
				// Logs every response with its status colored by class: 2xx and 3xx give DarkGreen
				// (302/100 is 3), and anything else, such as 101 or 404, gives Red. Set-Cookie
				// values are masked and other header values are HTML-escaped.
				client.addResponseInterceptor(new HttpResponseInterceptor() {

					@Override

					public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
						StatusLine status = response.getStatusLine();
						String color = status.getStatusCode() / 100 >= 2 && status.getStatusCode() / 100 <= 3 ? "DarkGreen" : "Red"; //$NON-NLS-1$ //$NON-NLS-2$
						StringBuilder statusLine = new StringBuilder();
						statusLine.append(String.format("<span style=\"color: %s;\">%s %s</span>", color, status.getStatusCode(), escapeHtml(status.getReasonPhrase()))); //$NON-NLS-1$


						for (Header header : response.getAllHeaders()) {
							if (fgCencoredResponseHeaders.contains(header.getName().toLowerCase(Locale.ROOT))) {
								statusLine.append(String.format("<br>%s: ***", header.getName())); //$NON-NLS-1$

							} else {
								statusLine.append(String.format("<br>%s: %s", header.getName(), escapeHtml(header.getValue()))); //$NON-NLS-1$
							}
						}

						String logMessage = String.format(
								"<span style=\"font-family: monospace,'Courier New';\">%s</span>", statusLine.toString()); //$NON-NLS-1$

						log(params.log, NLS.bind(Messages.getString("HttpConnector.GOT_RESPONSE"), status.getReasonPhrase(), new Object[0]), logMessage); //$NON-NLS-1$

					}
				});
				// Must run after the interceptors are added and before the main request, so that
				// the basic credentials or the session cookie from form login are in place for
				// that request.
				authenticate(client, params);

				HttpGet httpget = new HttpGet(params.url);
				addAcceptedHeader(httpget);

				log(params.log, Messages.getString("HttpConnector.RETRIEVING_XML_DOCUMENT")); //$NON-NLS-1$

				HttpResponse response = client.execute(httpget);

				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only 200 counts as success; any other code left after redirect handling, such as
				// 204 or 401, fails with the code and reason phrase.
				if (statusCode != HttpStatus.SC_OK) {
					throw new ConnectorException(NLS.bind(Messages.getString("HttpConnector.ERROR_REQUEST_FAILED"), String.valueOf(statusCode), new Object[] { statusLine.getReasonPhrase() }), null); //$NON-NLS-1$

				}

				HttpEntity entity = response.getEntity();
				if (entity == null) {
					log(params.log, Messages.getString("HttpConnector.COULD_NOT_RETRIEVE_XML_EMPTY")); //$NON-NLS-1$

					throw new ConnectorException(Messages.getString("HttpConnector.ERROR_RESPONSE_EMPTY"), null); //$NON-NLS-1$

				}

				// The charset comes from the Content-Type header; UTF-8, the XML default, is used
				// when none is declared.
				String charset = EntityUtils.getContentCharSet(entity);

				if (charset == null) {
					//Fall back to UTF-8, the default encoding for XML.
					charset = "UTF-8"; //$NON-NLS-1$
				}


				Reader reader;


				// Unicode charsets are read through BOMAwareInputStream, given the charset name,
				// before the bytes are decoded into characters for the parser.
				if (fgCharsetsWithByteOrderMarks.contains(charset.toLowerCase())) {
					BOMAwareInputStream bomAwareInputStream = new BOMAwareInputStream(entity.getContent(), charset);

					reader = new InputStreamReader(bomAwareInputStream, charset);
				} else {

					reader = new InputStreamReader(entity.getContent(), charset);
				}
				// With a log present, the whole body is read into memory once so it can be both
				// logged and parsed, and the reader is then replaced by a StringReader over that
				// text. The initial buffer size is the declared content length, or 4096 when the
				// length is unknown (-1); the buffer grows as needed either way.
				if (params.log != null) {
					int i = (int) entity.getContentLength();
					if (i < 0)
						i = 4096;
					CharArrayBuffer buffer = new CharArrayBuffer(i);

					try {
						char[] tmp = new char[1024];
						int l;
						while ((l = reader.read(tmp)) != -1) {

							buffer.append(tmp, 0, l);
						}

					} finally {
						reader.close();
					}
					String xml = buffer.toString();
					reader = new StringReader(xml);

					// The logged copy goes through XMLString so the markup shows as text in the
					// log.
					log(params.log, Messages.getString("HttpConnector.RETRIEVED_XML_DOCUMENT"), XMLString.createFromPlainText(xml).getXMLText()); //$NON-NLS-1$
				}
				// Without a log, the decoding reader goes straight to the parser.
				result = extractColumns(params, reader);

				// Releases the rest of the entity so the connection can be reused.
				entity.consumeContent();
			}
		} catch (ConnectorException ce) {
			log(params.log, Messages.getString("HttpConnector.COULD_NOT_RETRIEVE_XML")); //$NON-NLS-1$
			throw ce;
		} catch (Exception e) {
			log(params.log, Messages.getString("HttpConnector.COULD_NOT_RETRIEVE_XML")); //$NON-NLS-1$
			if (e.getMessage() != null) {
				throw new ConnectorException(NLS.bind(Messages.getString("HttpConnector.ERROR_PROBLEM_ACCESSING"), params.url, new Object[] { e.getMessage() }), e); //$NON-NLS-1$
			} else {
				throw new ConnectorException(NLS.bind(Messages.getString("HttpConnector.ERROR_PROBLEM_ACCESSING_WITHOUT_CAUSE"), params.url, new Object[0]), e); //$NON-NLS-1$
			}
		}
		return new ArrayResponse(result);
	}

	/**
	 * Reads both timeouts from the component configuration service on every call and writes them
	 * into the HttpClient parameters; a bad or missing value only costs a logged warning and the
	 * default.
	 */
	private void setTimeouts(HttpConnectorParameters requestParameters, HttpParams connectorParameters){
		IComponentConfigurationService componentConfigurationService = (IComponentConfigurationService)getService(IComponentConfigurationService.class);
		int connectionTimeout = ConfigurableTimeoutParams.CONNECTION_TIMEOUT.getValueInMilliseconds(componentConfigurationService,requestParameters.log);
		int soTimeout = ConfigurableTimeoutParams.SO_TIMEOUT.getValueInMilliseconds(componentConfigurationService,requestParameters.log);

		HttpConnectionParams.setConnectionTimeout(connectorParameters, connectionTimeout);
		HttpConnectionParams.setSoTimeout(connectorParameters, soTimeout);
	}


	private IResponseEntry[] extractColumns(HttpConnectorParameters params,
			Reader reader) throws ConnectorException,
			XPathExpressionException {
		Document doc = getXMLDocument(reader);
		NodeList filteredNodes = (NodeList) executeXPathExpression(doc, params.xpath != null  ? params.xpath : "/*", XPathConstants.NODESET); //$NON-NLS-1$
		String xPath = NLS.bind(Messages.getString("HttpConnector.XPATH"), params.xpath, new Object[0]); //$NON-NLS-1$

		if (filteredNodes.getLength() > 1) {
			log(params.log, NLS.bind(Messages.getString("HttpConnector.N_ROWS"), Integer.valueOf(filteredNodes.getLength()), new Object[0]), xPath); //$NON-NLS-1$

		} else {
			log(params.log, Messages.getString("HttpConnector.1_ROW"), xPath); //$NON-NLS-1$
		}
		IResponseEntry[] result = makeTable(
				filteredNodes, params.columnXpaths,
				params.columnIds);
		return result;
	}

	/**
	 * Retrieval through the platform IHttpService client, asking for XML. The timeouts, redirect
	 * settings, logging interceptors, certificate handling and basic or form login of the other
	 * branch of get are not applied on this path.
	 */
	private IResponse performGetWithOAuth(
			final HttpConnectorParameters params)
			throws TeamRepositoryException, XPathExpressionException,
			ConnectorException {
		log(params.log, Messages.getString("USING_OAUTH")); //$NON-NLS-1$
		log(params.log,
				Messages.getString("HttpConnector.RETRIEVING_XML_DOCUMENT")); //$NON-NLS-1$
		IResponseEntry[] result;
		IHttpClient client = ((IHttpService) getService(IHttpService.class))
				.getHttpClient(true);
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Accept", ContentType.XML.getValue()); //$NON-NLS-1$

		IHttpClient.IResponse response = client.performGet(params.url, headers);
		if (response.getStatusCode() == HttpStatus.SC_OK) {
			// The \A delimiter makes Scanner return the whole stream as one token. An empty body
			// makes next() throw NoSuchElementException, which get wraps in a ConnectorException.
			String xml = new Scanner(response.getResponseReader()).useDelimiter("\\A").next(); //$NON-NLS-1$
			log(params.log,
					Messages.getString("HttpConnector.RETRIEVED_XML_DOCUMENT"), XMLString.createFromPlainText(xml).getXMLText()); //$NON-NLS-1$
			result = extractColumns(params, new StringReader(xml));
			return new ArrayResponse(result);
		}
		// Any status other than 200 reaches this point and is reported with the empty-response
		// message.
		log(params.log,
				Messages.getString("HttpConnector.COULD_NOT_RETRIEVE_XML_EMPTY")); //$NON-NLS-1$

		throw new ConnectorException(
				Messages.getString("HttpConnector.ERROR_RESPONSE_EMPTY"), null); //$NON-NLS-1$
	}

	/**
	 * Builds a scheme registry for plain HTTP on port 80 and HTTPS on port 443. The SSL factory
	 * uses a trust manager that accepts every client and server chain and a verifier that allows
	 * every host name. Used only when ignoreInvalidCertificates is set.
	 */
	private SchemeRegistry getAcceptAllCertificatesContext() throws KeyManagementException, NoSuchAlgorithmException {
		 TrustManager acceptAll = new X509TrustManager() {
			 @Override
			public X509Certificate[] getAcceptedIssuers() {return null;}
			 @Override
			public void checkServerTrusted(X509Certificate[] cert,
					 String authType) throws CertificateException {/* Trust all.*/}
			 @Override
			public void checkClientTrusted(
					 X509Certificate[] cert,
					 String authType) throws CertificateException {/* Trust all.*/ }
		 };
		 SSLContext sslContext = SSLContextUtil.createSSLContext(acceptAll);

		 SSLSocketFactory sslSF = new SSLSocketFactory(sslContext);
		 sslSF.setHostnameVerifier(new AllowAllHostnameVerifier());


		 PlainSocketFactory plainSF = new PlainSocketFactory();
		 SchemeRegistry schemeRegistry = new SchemeRegistry();
		 schemeRegistry.register(new Scheme("http", plainSF, 80)); //$NON-NLS-1$
		 schemeRegistry.register(new Scheme("https", sslSF, 443)); //$NON-NLS-1$
		 return schemeRegistry;
	}

	private void addAcceptedHeader(HttpGet get) {
		get.addHeader("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Prepares the client for the target request. Stored credentials looked up by credentialsId
	 * replace params.userName and params.password when basic authentication or a form login URL is
	 * set and the lookup returns something; a null result keeps the values from params. With
	 * neither basic nor form authentication, nothing is done.
	 */
	private void authenticate(AbstractHttpClient client, HttpConnectorParameters params) throws ClientProtocolException, IOException, ConnectorException {
		boolean authenticated = true;
		String username = params.userName;
		String password = params.password;
		if ((params.useBasicAuthentication || params.formBasedAuthenticationLoginURL != null) && params.credentialsId != null) {
			IAuthenticationService.LoginCredentials lc = (
					(IAuthenticationService)getService(IAuthenticationService.class)).getLoginCredentials(params.credentialsId);
			if(lc != null){
				username = lc.username;
				password = lc.password;
			}
		}
		if (params.useBasicAuthentication) {
			log(params.log, Messages.getString("HttpConnector.USING_BASIC_AUTH")); //$NON-NLS-1$
			// The credentials apply to any host and port, and HttpClient sends them when a server
			// challenges for them.
			client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password));
		} else if (params.useFormAuthentication) {

			log(params.log, Messages.getString("HttpConnector.USING_FORM_AUTH")); //$NON-NLS-1$
			authenticated = false;
			// Form login takes two requests on the same client. This first GET of the target URL
			// lets the server set a session cookie in the client's cookie store, and its body is
			// discarded.
			HttpGet httpget = new HttpGet(params.url);

			log(params.log, Messages.getString("HttpConnector.RETRIEVING_SESSION_COOKIE")); //$NON-NLS-1$
			try {
				HttpResponse response = client.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			}catch(ClientProtocolException e){
				// Too many redirects: log it and keep going with the login
				log(params.log, Messages.getString("HttpConnector.TOO_MANY_REDIRECTS")); //$NON-NLS-1$
			}

			log(params.log, Messages.getString("HttpConnector.LOGIN")); //$NON-NLS-1$
			boolean urlHasParams = params.formBasedAuthenticationLoginURL.contains("?"); //$NON-NLS-1$
			//second request logs the user in, reusing the session cookie from the first one
			httpget = new HttpGet(params.formBasedAuthenticationLoginURL + (urlHasParams ? "&" : "?") //$NON-NLS-1$ //$NON-NLS-2$
					+ params.formBasedAuthenticationUsernameInputName + "=" + URLEncoder.encode(username, "UTF-8") + "&" + params.formBasedAuthenticationPasswordInputName + "=" + URLEncoder.encode(password, "UTF-8")); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$


			addAcceptedHeader(httpget);
			HttpResponse response = client.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any final status below 400 counts as a successful login; 400 and above fail with the
			// code and reason phrase.
			authenticated = statusCode < HttpStatus.SC_BAD_REQUEST;
			if (statusLine.getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
				log(params.log, Messages.getString("HttpConnector.COULD_NOT_AUTHENTICATE")); //$NON-NLS-1$
				throw new ConnectorException(NLS.bind(Messages.getString("HttpConnector.ERROR_AUTHENTICATE_INVALID_REPLY"), String.valueOf(statusCode), new Object[] { statusLine.getReasonPhrase() }), null); //$NON-NLS-1$

			}
		}

		if (authenticated == false) {
			log(params.log, Messages.getString("HttpConnector.COULD_NOT_AUTHENTICATE")); //$NON-NLS-1$
			throw new ConnectorException(Messages.getString("HttpConnector.ERROR_AUTHENTICATE"), null); //$NON-NLS-1$
		}
	}

	/**
	 * Parses the character stream into a DOM with namespace awareness and validation off. The
	 * entity resolver answers every external entity or DTD request with empty input, so nothing is
	 * loaded from systemId locations while parsing. Parser configuration, syntax and I/O errors
	 * all become a ConnectorException carrying the original message.
	 */
	private Document getXMLDocument(Reader reader) throws ConnectorException {
		Document doc = null;
		try {
			DocumentBuilderFactory factory = SecureDocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();

			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					return new InputSource(new StringReader("")); //$NON-NLS-1$
				}
			});

			InputSource inStream = new InputSource();
			inStream.setCharacterStream(reader);
			doc = docBuilder.parse(inStream);
		} catch (ParserConfigurationException e) {
			throw new ConnectorException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new ConnectorException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
		if (doc == null) {
			throw new ConnectorException(Messages.getString("HttpConnector.ERROR_PARSE_CONTENT"), null); //$NON-NLS-1$

		}
		return doc;
	}

	private Object executeXPathExpression(Node root, String xpathExpression, QName returnType) throws XPathExpressionException {

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);

		return expr.evaluate(root, returnType);
	}

	/**
	 * Builds one entry per selected node, in document order. When column XPaths and ids are both
	 * given with the same length, column ids[x] holds the string value of xpaths[x] evaluated on
	 * the row node, which is the empty string when nothing matches. If either array is null or
	 * their lengths differ, every row is flattened by addNodeContents instead.
	 */
	private IResponseEntry[] makeTable(
			NodeList nodes, String[] xpaths, String[] ids) throws XPathExpressionException {
		IResponseEntry[] result = new IResponseEntry[nodes.getLength()];
		for (int i = 0; i < nodes.getLength(); i++) {
			DefaultResponseEntry newEntry = new DefaultResponseEntry();
			if (xpaths != null && ids != null && xpaths.length == ids.length) {
				for (int x = 0; x < xpaths.length; x++) {
					String val = (String) executeXPathExpression(nodes.item(i),
							xpaths[x], XPathConstants.STRING);
					newEntry.addColumn(ids[x], val);
				}
			} else {
				addNodeContents(newEntry, nodes.item(i), ""); //$NON-NLS-1$
			}
			result[i] = newEntry;
		}
		return result;
	}

	/**
	 * Flattens a node into columns named by dot-joined paths. Text gives a column named by the
	 * path so far, an attribute adds "attribute_" plus its name, and an element extends the path
	 * and recurses into its attributes and children; an element with neither gets a null-valued
	 * column. For <item id="7"><name>A</name></item> from an empty path, this yields
	 * item.attribute_id=7 and item.name=A.
	 */
	private void addNodeContents(DefaultResponseEntry entry, Node node, String hierarchy) {
		// Whitespace between elements is also a text node, so it produces a column named after the
		// enclosing element path.
		if (node.getNodeType() == Node.TEXT_NODE) {
			entry.addColumn(hierarchy, node.getNodeValue());
		} else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			entry.addColumn(hierarchy + (hierarchy.length() > 0 ? "." : "") + "attribute_" + node.getNodeName(), node.getNodeValue());
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			String newHierarchy = hierarchy + (hierarchy.length() > 0 ? "." : "") + node.getNodeName();
			boolean hasChildren = false;
			if (node.hasAttributes()) {
				hasChildren = true;
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					addNodeContents(entry, attributes.item(i), newHierarchy);
				}
			}
			if (node.hasChildNodes()) {
				hasChildren = true;
				NodeList children = node.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					addNodeContents(entry, children.item(i), newHierarchy);
				}
			}
			if (!hasChildren) {
				entry.addColumn(newHierarchy, null);
			}
		} else {
			// Any other node type, such as a comment, a CDATA section or a processing instruction,
			// is stored under an UNKNOWN segment with its text content.
			entry.addColumn(hierarchy + (hierarchy.length() > 0 ? "." : "") + "UNKNOWN", node.getTextContent());
		}
	}

	private static void log(ILog log, String header) {
		log(log, header, null);
	}
	/**
	 * Escapes text for the HTML log markup; null passes through as null.
	 */
	private static String escapeHtml(String text) {
		return text == null ? null : XMLString.createFromPlainText(text).getXMLText();
	}
	/**
	 * Every log write funnels through here and is skipped when the caller supplied no ILog.
	 */
	private static void log(ILog log, String header, String message) {
		if (log != null) {
			log.log(HttpConnector.class.getSimpleName(), header, message);
		}
	}
}
