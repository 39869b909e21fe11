/*
 * Posts texts to the work item validation REST service on the shared test host and checks the JSON
 * verdict it returns. Each test builds a text of known length with repeat, sends it through post,
 * and compares the validity flag, the byte limit, the bytes over that limit and any echoed value.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the work item validation service over HTTP
 * whether texts fit their storage.
 */
public class WorkItemValidationRestServiceTest extends HostTests {

	@SuppressWarnings("unchecked")
	private static Map<String, Object> post(String name, String value) throws Exception {
		// The path names the service interface, then the check to run, on the port of the host
		// started by HostTests.
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.common.internal.rest.IWorkItemValidationRestService/" + name); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = connection.getOutputStream()) {
			// URL-encoding as UTF-8 escapes every non-ASCII character, so the body is plain ASCII;
			// an é is sent as %C3%A9.
			out.write(("value=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Checked before reading, because getInputStream throws on an error status and would hide
		// the real code.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			// Numbers in the raw map may come back as Integer or Long, so the tests read them
			// through Number.
			return new ObjectMapper().readValue(in, Map.class);
		}
	}

	private static String repeat(String s, int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++)
			result.append(s);
		return result.toString();
	}

	@Test
	public void tooLongSummaryIsInvalidByTheBytesOverItsLimit() throws Exception {
		// 32770 one-byte characters against the 32768-byte limit leaves 32770 - 32768 = 2 bytes
		// over.
		Map<String, Object> result = post("isSummaryValid", repeat("a", 32770)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse((Boolean) result.get("valid")); //$NON-NLS-1$
		assertEquals(2, ((Number) result.get("exceededSizeInBytes")).intValue()); //$NON-NLS-1$
		assertEquals(32768, ((Number) result.get("maxSizeInBytes")).intValue()); //$NON-NLS-1$
		assertEquals(32770, ((String) result.get("validatedValue")).length()); //$NON-NLS-1$
	}

	@Test
	public void descriptionOverItsMebibyteIsInvalid() throws Exception {
		// One character more than the 1048576-byte limit.
		Map<String, Object> result = post("isDescriptionValid", repeat("a", 1048577)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse((Boolean) result.get("valid")); //$NON-NLS-1$
		assertEquals(1048576, ((Number) result.get("maxSizeInBytes")).intValue()); //$NON-NLS-1$
	}

	@Test
	public void sizeIsCountedInBytesOfTheSanitizedText() throws Exception {
		// Each é counts two bytes, so 16385 × 2 = 32770 bytes, again 2 over 32768.
		Map<String, Object> result = post("isSummaryValid", repeat("\u00e9", 16385)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse((Boolean) result.get("valid")); //$NON-NLS-1$
		assertEquals(2, ((Number) result.get("exceededSizeInBytes")).intValue()); //$NON-NLS-1$
	}

	@Test
	public void shortAndEmptyTextsAreValidWithoutValidatedValue() throws Exception {
		// The same 32770 characters that fail as a summary fit the larger description limit.
		Map<String, Object> result = post("isDescriptionValid", repeat("a", 32770)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue((Boolean) result.get("valid")); //$NON-NLS-1$
		assertEquals(null, result.get("validatedValue")); //$NON-NLS-1$
		assertTrue((Boolean) post("isCommentValid", "").get("valid")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
