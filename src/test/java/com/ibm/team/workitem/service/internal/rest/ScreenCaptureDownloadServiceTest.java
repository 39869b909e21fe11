/*
 * Checks the screen capture download service with real HTTP requests to the host that HostTests
 * starts. Each test builds a connection with get and then reads its status, headers or body. The
 * tests expect names outside the served set to be refused with 400. The three shipped files should
 * come back with 200, a content type chosen by their extension, and a body whose length matches
 * Content-Length. A request stamped with the current time should get 304.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.connector.IAuthenticationService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the screen capture download service over HTTP.
 */
public class ScreenCaptureDownloadServiceTest extends HostTests {

	/**
	 * Only builds the connection; nothing is sent until the caller reads the response code or a
	 * stream.
	 */
	private static HttpURLConnection get(String path, long ifModifiedSince) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IScreenCaptureDownloadService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// A time of 0 or less adds no If-Modified-Since header, so the request is unconditional.
		if (ifModifiedSince > 0)
			connection.setIfModifiedSince(ifModifiedSince);
		return connection;
	}

	@Test
	public void startCreatesThePluginAndItsServices() {
		assertNotNull(WorkItemServicePlugin.getDefault());
		assertTrue(fHost.getService(IAuthenticationService.class.getName()) instanceof IAuthenticationService);
	}

	@Test
	public void unknownFileIsABadRequest() throws Exception {
		assertEquals(400, get("other.png", 0).getResponseCode()); //$NON-NLS-1$
		// The empty name asks for the service path ending in a bare slash, which must be refused
		// too.
		assertEquals(400, get("", 0).getResponseCode()); //$NON-NLS-1$
	}

	@Test
	public void shippedPlaceholdersAreServed() throws Exception {
		for (String name : new String[] { "splash.png", "capture.jar", "swt-372-gtk64.jar" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HttpURLConnection connection = get(name, 0);
			assertEquals(name, 200, connection.getResponseCode());
			// Example: splash.png ends with .png, so image/png is expected, while both jar names
			// expect application/java-archive.
			assertEquals(name.endsWith(".png") ? "image/png" : "application/java-archive", connection.getContentType()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals(connection.getContentLength(), connection.getInputStream().readAllBytes().length);
			assertTrue(connection.getContentLength() > 0);
		}
	}

	@Test
	public void knownFileUnchangedSinceIsNotModified() throws Exception {
		// Using the current time as If-Modified-Since makes the shipped file count as unchanged
		// since then.
		assertEquals(304, get("splash.png", System.currentTimeMillis()).getResponseCode()); //$NON-NLS-1$
	}
}
