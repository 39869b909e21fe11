/*
 * Checks over HTTP that the started host's REST service lists the registered link types, answers
 * one link type by its id, and answers 404 for an id it does not know.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.workitem.service.internal.roa.IRestService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The registered link types as roa's RestService of the started host lists them over HTTP.
 */
public class LinkTypeCollectionResourceTest extends HostTests {

	/**
	 * Answers an array with the status code as text in slot 0 and the body in slot 1, so callers
	 * can pass the body as the failure message of their asserts.
	 */
	private static String[] get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/" + IRestService.SERVICE_ALIAS + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// For status 400 and above, HttpURLConnection.getInputStream throws, so the body is read
		// from the error stream instead; that stream can be null when there is no body, which
		// gives an empty string.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String[] { String.valueOf(connection.getResponseCode()), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) }; //$NON-NLS-1$
	}

	@Test
	public void theLinkTypesAreListedAndOneIsFoundByItsId() throws Exception {
		String[] answer = get("linkTypes.json"); //$NON-NLS-1$
		assertEquals(answer[1], "200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("\"value\":\"com.ibm.team.workitem.linktype.parentworkitem\"")); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("\"value\":\"com.ibm.team.workitem.linktype.duplicateworkitem\"")); //$NON-NLS-1$
		// A single link type is addressed by its full id under linkTypes/, and the related work
		// item type is checked to be symmetric.
		answer = get("linkTypes/com.ibm.team.workitem.linktype.relatedworkitem.json"); //$NON-NLS-1$
		assertEquals(answer[1], "200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("\"symmetric\":{\"attribute\":\"attributes/linkType/symmetric\",\"value\":true}")); //$NON-NLS-1$
		assertEquals("404", get("linkTypes/com.ibm.team.workitem.linktype.none.json")[0]); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
