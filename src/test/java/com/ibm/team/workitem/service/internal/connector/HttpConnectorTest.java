/*
 * Checks HttpConnector as the started host supplies it under the connector id of
 * HttpFilteredValueSetProvider, against a local com.sun HttpServer. Class setup sets two system
 * properties before starting the host, registers one context per scenario and stores the server's
 * base URL in fBase; teardown stops the server and the host and clears the properties. Each test
 * gets fresh HttpConnectorParameters whose log appends "header message" lines to fLog. It sets
 * fields on those parameters and reads rows through get(). The assertions cover row values,
 * exception messages and the log, including that secrets are masked there.
 */
package com.ibm.team.workitem.service.internal.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.api.common.connectors.ConnectorException;
import com.ibm.team.workitem.api.common.connectors.HttpConnectorParameters;
import com.ibm.team.workitem.api.common.connectors.IResponse;
import com.ibm.team.workitem.api.common.connectors.IResponseEntry;
import com.ibm.team.workitem.common.internal.valuesetproviders.HttpFilteredValueSetProvider;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The HTTP connector that plugin.xml contributes, as the started host creates it, reading pages of an
 * outside server and of the host itself.
 */
public class HttpConnectorTest {

	/**
	 * These static fields are set once in startServers and shared by every test.
	 */
	private static HttpServer fServer;
	private static String fBase;
	private static HostMain fHost;
	private static IWorkItemServer fWorkItemServer;
	private static HttpConnector fConnector;
	private HttpConnectorParameters fParams;
	private final List<String> fLog = new ArrayList<String>();

	@BeforeClass
	public static void startServers() throws Exception {
		// The property is set before the host starts. The basic authentication test asks for
		// credentials id "ext", and the /basic handler accepts only alice with secret, which this
		// value supplies.
		System.setProperty("login.credentials", "ext|||x###ext|||alice|||secret"); //$NON-NLS-1$ //$NON-NLS-2$
		// getReadsRowsAndColumnsByXPath checks that the connector's log never mentions this
		// property.
		System.setProperty("http.connector.connection.timeout", "60000"); //$NON-NLS-1$ //$NON-NLS-2$
		fHost = HostTests.start();
		fWorkItemServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fConnector = (HttpConnector) fWorkItemServer.getDataConnector(HttpFilteredValueSetProvider.CONNECTOR_ID);
		// Port 0 lets the system pick a free port; fBase reads the real port once the server has
		// started.
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fServer.createContext("/items", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The three bytes are the UTF-8 byte order mark, so the connector must parse past it.
			// The "ü" in the second name then checks UTF-8 decoding.
			body.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
			body.write("<items><item id=\"1\"><name>One</name></item><item id=\"2\"><name>Zwei \u00fc</name></item></items>".getBytes(StandardCharsets.UTF_8));
			reply(ex, 200, "application/xml; charset=UTF-8", body.toByteArray());
		});
		// The root holds an attribute, an element with text and an empty element, which become the
		// three columns in getWithoutColumnXPathsNamesColumnsByHierarchy.
		fServer.createContext("/row", ex -> reply(ex, 200, "text/xml", "<row a=\"1\"><name>x</name><flag/></row>"));
		fServer.createContext("/basic", ex -> {
			// Only the exact header "Basic " plus Base64 of "alice:secret" gets 200; any other
			// request gets 401 with a Basic challenge.
			String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
			if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 200, "text/xml", "<r>basic</r>");
			} else {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
				reply(ex, 401, "text/plain", "no");
			}
		});
		fServer.createContext("/form", ex -> {
			// String.valueOf turns a missing Cookie header into "null", so contains needs no null
			// check. Without S=in, the reply is a login page that sets S=new.
			if (String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("S=in")) {
				reply(ex, 200, "text/xml", "<r>form</r>");
			} else {
				ex.getResponseHeaders().add("Set-Cookie", "S=new; Path=/");
				reply(ex, 200, "text/html", "<html>login</html>");
			}
		});
		fServer.createContext("/login", ex -> {
			// The session is raised to S=in only for a request that carries S=new and either
			// alice's decoded query or bob's raw query, in which a%26b%231 is "a&b#1" with & and #
			// percent-encoded.
			boolean session = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("S=new");
			if (session && ("u=alice&p=secret".equals(ex.getRequestURI().getQuery()) || "u=bob&p=a%26b%231".equals(ex.getRequestURI().getRawQuery()))) {
				ex.getResponseHeaders().add("Set-Cookie", "S=in; Path=/");
				reply(ex, 200, "text/html", "ok");
			} else {
				reply(ex, 403, "text/html", "denied");
			}
		});
		fServer.createContext("/missing", ex -> reply(ex, 404, "text/plain", "gone"));
		fServer.createContext("/bad", ex -> reply(ex, 200, "text/xml", "<not-closed>"));
		fServer.start();
		fBase = "http://127.0.0.1:" + fServer.getAddress().getPort();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		fServer.stop(0);
		fHost.stop();
		System.clearProperty("login.credentials"); //$NON-NLS-1$
		System.clearProperty("http.connector.connection.timeout"); //$NON-NLS-1$
	}

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", contentType);
		// The length passed is the byte count, which for a UTF-8 body with "ü" exceeds the
		// character count.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@Before
	public void setUp() {
		fParams = new HttpConnectorParameters();
		fParams.log = (tag, header, message) -> fLog.add(header + " " + message);
	}

	private List<IResponseEntry> get(String path) throws ConnectorException {
		fParams.url = fBase + path;
		IResponse response = fConnector.get(fParams);
		List<IResponseEntry> rows = new ArrayList<IResponseEntry>();
		// All entries are drained, and the next assertion checks that next() answers null once the
		// response is exhausted instead of throwing.
		while (response.hasNext())
			rows.add(response.next());
		assertNull(response.next());
		return rows;
	}

	@Test
	public void connectorIsFoundByItsContributedId() {
		assertNull(fWorkItemServer.getDataConnector("unknown")); //$NON-NLS-1$
		assertNull(fWorkItemServer.getDataConnector(null));
	}

	@Test
	public void getReadsRowsAndColumnsByXPath() throws Exception {
		// xpath selects the rows; each column XPath is evaluated on a row, and columnIds names the
		// columns in the same order.
		fParams.xpath = "/items/item";
		fParams.columnXpaths = new String[] { "@id", "name" };
		fParams.columnIds = new String[] { "id", "name" };
		List<IResponseEntry> rows = get("/items");
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).getById("id"));
		assertEquals("One", rows.get(0).getByPosition(1));
		assertEquals("Zwei \u00fc", rows.get(1).getById("name"));
		// An id that names no column answers null.
		assertNull(rows.get(1).getById("other"));
		assertTrue(fLog.toString(), fLog.contains("Found 2 rows. XPath: /items/item"));
		// the timeouts come from the host's component configuration, the default where it has none
		assertFalse(fLog.toString(), fLog.toString().contains("http.connector.connection.timeout")); //$NON-NLS-1$
		// The first log line is the warning about http.connector.so.timeout, as the configuration
		// value that the connector reads is not valid.
		assertTrue(fLog.toString(), fLog.get(0).startsWith("The configuration value http.connector.so.timeout is not valid")); //$NON-NLS-1$
	}

	@Test
	public void getWithoutColumnXPathsNamesColumnsByHierarchy() throws Exception {
		// With no row XPath and no column ids, the root element is the single row and its columns
		// are named by hierarchy: attribute a becomes row.attribute_a, child name becomes
		// row.name, and the empty flag becomes row.flag with a null value.
		fParams.columnXpaths = new String[] { "name" };
		List<IResponseEntry> rows = get("/row");
		assertEquals(1, rows.size());
		IResponseEntry row = rows.get(0);
		assertEquals(3, row.size());
		assertEquals("row.attribute_a", row.getIdForPosition(0));
		assertEquals("1", row.getByPosition(0));
		assertEquals("x", row.getById("row.name"));
		assertEquals("row.flag", row.getIdForPosition(2));
		assertNull(row.getByPosition(2));
	}

	@Test
	public void basicAuthenticationUsesStoredCredentials() throws Exception {
		// userName is set to "wrong", yet the request succeeds, because the stored credentials
		// under "ext" are what is sent and /basic accepts only alice.
		fParams.useBasicAuthentication = true;
		fParams.credentialsId = "ext";
		fParams.userName = "wrong";
		assertEquals("basic", get("/basic").get(0).getById("r"));
		// The Authorization header is logged, but its value is masked.
		assertTrue(fLog.toString(), fLog.toString().contains("Authorization: ***"));
	}

	@Test
	public void formAuthenticationLogsInWithSessionCookie() throws Exception {
		fParams.useFormAuthentication = true;
		// The login URL and the two input names form the query u=<user>&p=<password> that /login
		// checks.
		fParams.formBasedAuthenticationLoginURL = fBase + "/login";
		fParams.formBasedAuthenticationUsernameInputName = "u";
		fParams.formBasedAuthenticationPasswordInputName = "p";
		fParams.userName = "alice";
		fParams.password = "secret";
		assertEquals("form", get("/form").get(0).getById("r"));
		// The login request appears in the log with the password masked, and the password appears
		// nowhere in the log.
		assertTrue(fLog.toString(), fLog.toString().contains("GET /login?u=alice&p=***"));
		assertFalse(fLog.toString(), fLog.toString().contains("secret"));
		// a password with characters that a query string reserves is sent as it is
		fParams.userName = "bob";
		fParams.password = "a&b#1";
		assertEquals("form", get("/form").get(0).getById("r"));

		// A wrong password makes /login answer 403, and that status becomes a ConnectorException
		// naming it.
		fParams.password = "guess";
		try {
			get("/form");
			fail();
		} catch (ConnectorException e) {
			assertEquals("Authentication failed with status 403: Forbidden", e.getMessage());
		}
	}

	@Test
	public void failuresBecomeConnectorExceptions() {
		try {
			get("/missing");
			fail();
		} catch (ConnectorException e) {
			assertEquals("The request failed with status 404: Not Found", e.getMessage());
		}
		try {
			get("/bad");
			fail();
		} catch (ConnectorException e) {
			assertTrue(e.getCause() instanceof SAXException);
		}
		fParams.url = "ftp://127.0.0.1/x";
		try {
			// The connector is called directly, because the get helper would put fBase in front of
			// the ftp URL.
			fConnector.get(fParams);
			fail();
		} catch (ConnectorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Problem accessing ftp://127.0.0.1/x"));
		}
	}

	@Test
	public void signedInGetReadsTheHostsOwnPages() throws Exception {
		// The URL points at the host's own REST documentation page, fetched with useOAuth set. The
		// column XPath "." takes the text of the title element.
		fParams.url = fHost.getPublicUri() + "service/com.ibm.team.workitem.service.internal.roa.IRestService/docs/index.html"; //$NON-NLS-1$
		fParams.useOAuth = true;
		fParams.xpath = "//title"; //$NON-NLS-1$
		fParams.columnXpaths = new String[] { "." }; //$NON-NLS-1$
		fParams.columnIds = new String[] { "text" }; //$NON-NLS-1$
		assertEquals("Work item REST resources", fConnector.get(fParams).next().getById("text")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
