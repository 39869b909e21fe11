/*
 * Runs a local JDK HTTP server that imitates a repository with form-based login, and drives
 * HttpClient against it. The handler echoes request details at /ctx/echo and answers
 * j_security_check POSTs differently for each user name. It serves other pages only to requests
 * that carry the Token=ok cookie; other requests get the auth header with "authrequired". The
 * tests cover request building, login with redirect, the messages for failed logins, and base URI
 * computation.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientTest {

	/**
	 * The response header through which the server signals "authrequired" or "authfailed".
	 */
	private static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";
	private static HttpServer fServer;
	private static String fRepository;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port. fRepository is then built from the port
		// actually bound.
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fServer.createContext("/ctx", HttpClientTest::handle);
		fServer.start();
		fRepository = "http://127.0.0.1:" + fServer.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		fServer.stop(0);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// String.valueOf turns a missing Cookie header into "null", so contains does not fail on
		// null.
		boolean loggedIn = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("Token=ok");
		int status = 200;
		String answer = "";
		// Echoes the method, URI, Accept, X-Test, Content-Type and body, separated by spaces.
		// Absent headers appear as "null".
		if (path.equals("/ctx/echo")) {
			answer = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Accept") + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " " + body;
		} else if (path.equals("/ctx/j_security_check") && ex.getRequestMethod().equals("POST")) {
			// A login POST answers 302 by default. The body for alice with the password p&w,
			// form-encoded as p%26w, gets the cookie and a redirect to /ctx/. Bob gets the
			// "authfailed" header, carol gets 200, and anyone else is redirected to the authfailed
			// page.
			status = 302;
			if (body.equals("j_username=alice&j_password=p%26w")) {
				ex.getResponseHeaders().add("Set-Cookie", "Token=ok; Path=/ctx");
				ex.getResponseHeaders().add("Location", "/ctx/");
			} else if (body.startsWith("j_username=bob")) {
				ex.getResponseHeaders().add(AUTH_HEADER, "authfailed");
			} else if (body.startsWith("j_username=carol")) {
				status = 200;
			} else {
				ex.getResponseHeaders().add("Location", "/ctx/auth/authfailed");
			}
		} else if (path.equals("/ctx/j_security_check")) {
			answer = "checked";
		} else if (loggedIn && !path.equals("/ctx/locked")) {
			answer = "home of " + path;
		} else {
			ex.getResponseHeaders().add(AUTH_HEADER, "authrequired");
			answer = "login";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer that there is no body.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void connectSendsQueriesHeadersAndFormData() throws Exception {
		// Both "/echo" and "echo" under the context "ctx" reach /ctx/echo, as the echoed URI
		// shows. GET puts the parameters after "?" and sends no Content-Type, hence "null" and an
		// empty body at the end.
		HttpClient client = new HttpClient(fRepository, "ctx", "alice", "p&w");
		client.setAccept("text/xml");
		HttpURLConnection get = client.connect(HttpMethod.GET, "/echo", "q=1", Collections.singletonMap("X-Test", "v"));
		assertEquals(HttpConstants.RESPONSE_OK, get.getResponseCode());
		assertEquals("GET /ctx/echo?q=1 text/xml v null ", read(get));
		// POST sends the parameters as a form-encoded body instead of as a query string.
		HttpURLConnection post = client.connect(HttpMethod.POST, "echo", "a=1&b=2", null);
		assertEquals("POST /ctx/echo text/xml null application/x-www-form-urlencoded a=1&b=2", read(post));
	}

	@Test
	public void connectLogsInWithFormBasedAuthentication() throws Exception {
		// With an empty context, the first request has no cookie and gets "authrequired". The
		// client then posts the credentials and ends on /ctx/, the context root, not the requested
		// ctx/secure.
		HttpURLConnection connection = new HttpClient(fRepository, "", "alice", "p&w").get("ctx/secure");
		assertEquals(200, connection.getResponseCode());
		// after the login, the connection goes to the context root
		assertEquals("home of /ctx/", read(connection));
	}

	@Test
	public void failedLoginsThrowAuthenticationException() throws Exception {
		// Each row holds a user, a password and the expected message. Alice's wrong password is
		// redirected to the authfailed page, bob gets the header, and carol's 200 in place of 302
		// is reported as unexpected.
		String[][] cases = { { "alice", "wrong", "The user ID or password is not valid." }, { "bob", "x", "The user ID or password is not valid." },
				{ "carol", "x", "Unexpected response from " + fRepository + "ctx/j_security_check; expected status 302 but got 200." } };
		for (String[] c : cases) {
			try {
				// "locked" always asks for a login, so every case goes through j_security_check.
				new HttpClient(fRepository, "ctx", c[0], c[1]).get("locked");
				fail(c[0]);
			} catch (AuthenticationException e) {
				assertEquals(c[2], e.getMessage());
			}
		}
	}

	@Test
	public void baseURIIsSchemeAuthorityAndFirstSegment() {
		// The result is the scheme, the authority and the first non-empty path segment, with the
		// doubled slash skipped and the query dropped. A URI with no path gives the root, and an
		// opaque mailto URI gives null.
		assertEquals("https://h:9/ctx/", HttpClient.getBaseURI(URI.create("https://h:9//ctx/a/b?x=1")));
		assertEquals("http://h/", HttpClient.getBaseURI(URI.create("http://h")));
		assertNull(HttpClient.getBaseURI(URI.create("mailto:a@h")));
	}
}
