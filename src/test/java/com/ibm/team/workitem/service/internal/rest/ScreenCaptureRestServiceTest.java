/*
 * Sends HTTP requests to the screen capture REST service on the host's port, through the fHost
 * inherited from HostTests, and checks the answers. open builds each request URL and post adds a
 * small body to one. The tests cover the launch file's encoded properties, its cache header, the
 * skip flag stored in the signed-in user's details, and the refusal of incomplete uploads.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.host.Contributors;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the screen capture service for its launch file.
 */
public class ScreenCaptureRestServiceTest extends HostTests {

	/**
	 * The service name is both a path segment of every request URL and the prefix of the details
	 * extension key checked after skipInfoDialog.
	 */
	private static final String SERVICE = "com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService"; //$NON-NLS-1$

	/**
	 * The query goes in unencoded, so callers percent-encode it themselves, as with dc%3Aname. The
	 * returned connection has not sent anything yet, so headers can still be set on it.
	 */
	private static HttpURLConnection open(String query) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + SERVICE + "/?" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The launch file holds values as Base64 of their UTF-8 bytes: "12" (bytes 0x31 0x32) is
	 * expected as "MTI=".
	 */
	private static String encoded(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void launchFileCarriesTheRepositoryAndTheWorkItemEncoded() throws Exception {
		HttpURLConnection connection = open("projectId=_p1&itemNr=12"); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		// Splitting at ";" drops any parameters such as a charset, so only the media type is
		// compared.
		assertEquals("application/x-java-jnlp-file", connection.getContentType().split(";")[0]); //$NON-NLS-1$ //$NON-NLS-2$
		String jnlp;
		try (InputStream in = connection.getInputStream()) {
			jnlp = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The repository URL ends in "/", so the codebase is that URL followed by "service/".
		String repository = "http://127.0.0.1:" + fHost.getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(jnlp.contains("codebase=\"" + repository + "service/\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(jnlp.contains("\"jnlp.prop1\" value=\"" + encoded(repository) + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(jnlp.contains("\"jnlp.prop3\" value=\"" + encoded("_p1") + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(jnlp.contains("\"jnlp.prop8\" value=\"" + encoded("12") + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// an empty title is a title like any other
		assertEquals(200, open("projectId=_p1&itemNr=12&dc%3Aname=").getResponseCode()); //$NON-NLS-1$
	}

	@Test
	public void launchFileWithTheUsersCookieIsKeptOutOfCaches() throws Exception {
		HttpURLConnection connection = open("projectId=_p1&itemNr=12"); //$NON-NLS-1$
		// The cookie must be set before getResponseCode, which sends the request.
		connection.setRequestProperty("Cookie", "JSESSIONID=s1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"jnlp.prop4\" value=\"" + encoded("JSESSIONID=s1") + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// String.valueOf turns a missing header into "null", so its absence fails the assertion
		// instead of throwing.
		assertTrue(String.valueOf(connection.getHeaderField("Cache-Control")).contains("no-store")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void skippingTheInfoDialogIsRememberedInTheUsersDetails() throws Exception {
		assertEquals(200, open("skipInfoDialog=true").getResponseCode()); //$NON-NLS-1$
		// Both services are unwrapped so that they can be cast to their concrete classes, which
		// give the signed-in contributor and a fetch of the details item.
		Contributors contributors = (Contributors) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.common.service.IContributorService")); //$NON-NLS-1$
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
		IContributor user = (IContributor) contributors.getSignedIn();
		IContributorDetails details = (IContributorDetails) items.fetchItem(user.getDetails(), null);
		assertTrue(details.getBooleanExtension(SERVICE + ".SkipScreenCaptureInfoDialog")); //$NON-NLS-1$
	}

	@Test
	public void uploadWithoutAnImageTypeOrAProjectIsRefused() throws Exception {
		String workItem = "itemId=" + UUID.generate().getUuidValue(); //$NON-NLS-1$
		// The first request lacks an image type and the second lacks a projectId, so each case
		// misses exactly one of the two.
		assertEquals(400, post("projectId=" + UUID.generate().getUuidValue() + "&" + workItem, "text/plain")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(400, post(workItem, "image/png")); //$NON-NLS-1$
	}

	private static int post(String query, String contentType) throws Exception {
		HttpURLConnection connection = open(query);
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The body is three fixed bytes, so the two cases differ only in their query and
			// content type.
			out.write(new byte[] { 1, 2, 3 });
		}
		return connection.getResponseCode();
	}
}
