package com.ibm.team.workitem.service.internal.oslc.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service for contributors over HTTP.
 */
public class ContributorResourceHandlerTest extends HostTests {

	/** The status and the body of a GET of the path under the OSLC service. */
	private static String[] get(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		int status = connection.getResponseCode();
		// The error stream may be null on a 4xx or 5xx answer; the body is then empty.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), "UTF-8") }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void whoAmIAnswersTheSignedInContributor() throws Exception {
		String[] answer = get("whoami"); //$NON-NLS-1$
		assertEquals("200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("/users/jdoe")); //$NON-NLS-1$
	}

	@Test
	public void contributorIsFoundByUserIdAndUnknownOnesAreNotFound() throws Exception {
		assertTrue(get("contributors/jdoe")[1].contains("/users/jdoe")); //$NON-NLS-1$ //$NON-NLS-2$
		String jroe = get("contributors/jroe")[1]; //$NON-NLS-1$
		// The contributor answers its name, and its mail address as a mailto URI.
		assertTrue(jroe, jroe.contains("\"name\":\"") && jroe.contains("\"emailAddress\":\"mailto:")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("404", get("contributors/nobody")[0]); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown attribute below a known contributor is also 404.
		assertEquals("404", get("contributors/jdoe/noSuchAttribute")[0]); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void contributorURIsOfTheCollectionLeadToTheContributors() throws Exception {
		// Every user URI in the collection is followed as given, and its nick must match the last
		// segment of that URI.
		java.util.regex.Matcher uris = java.util.regex.Pattern.compile("http://[^\"]*/users/(\\w+)").matcher(get("contributors")[1]); //$NON-NLS-1$ //$NON-NLS-2$
		int found = 0;
		for (; uris.find(); found++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uris.group()).openConnection();
			connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			String body = new String(connection.getInputStream().readAllBytes(), "UTF-8"); //$NON-NLS-1$
			assertTrue(body, body.contains("\"nick\":\"" + uris.group(1) + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// More than one URI must be found, so a collection holding only the signed-in user fails.
		assertTrue(found > 1);
	}
}
