/*
 * Reads stored attachments through the attachment REST service, either by an itemId query
 * parameter or by the id as a path segment. store saves a plain-text content and an attachment
 * item named log.txt directly through the stores and returns the id's string. The tests cover the
 * body and its file name, a conditional GET answered 304 or 200, and a missing id answered 400.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.host.ContentStore;
import com.ibm.team.repository.service.host.HostItem;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and reads attachments through the attachment REST service.
 */
public class AttachmentRestServiceTest extends HostTests {

	/**
	 * This service name lies under service.internal.rest, unlike the one the content download test
	 * calls.
	 */
	private static final String SERVICE = "com.ibm.team.workitem.service.internal.rest.IAttachmentRestService"; //$NON-NLS-1$

	private static String store(String text, long modified) throws Exception {
		ContentStore contents = (ContentStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IContentService")); //$NON-NLS-1$
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
		IContent content = contents.store("text/plain", "UTF-8", text.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		UUID id = UUID.generate();
		items.saveItem(new HostItem(IAttachment.ITEM_TYPE, id, IAttachment.class, IAttachmentHandle.class).set("name", "log.txt").set("content", content).set("modified", new Date(modified)).asItem()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return id.getUuidValue();
	}

	/**
	 * The argument is appended after the trailing slash, so both "?itemId=..." and a bare id form
	 * valid requests.
	 */
	private static HttpURLConnection get(String pathAndQuery) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + SERVICE + "/" + pathAndQuery).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void downloadByItemIdAnswersTheContent() throws Exception {
		HttpURLConnection connection = get("?itemId=" + store("line one", 5000L)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, connection.getResponseCode());
		assertTrue(connection.getHeaderField("Content-Disposition").contains("log.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		try (InputStream in = connection.getInputStream()) {
			assertEquals("line one", new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
		}
	}

	@Test
	public void aCopyCachedNoMoreThanASecondBeforeTheChangeIsNotSentAgain() throws Exception {
		// Taken before the save, so a time two seconds earlier is surely before the saved state.
		long before = System.currentTimeMillis();
		String id = store("cached", 10000L); //$NON-NLS-1$
		HttpURLConnection fresh = get(id);
		// The header is sent in whole seconds, so it may fall up to a second before the save, for
		// example 10.0 s against a save at 10.9 s; 304 is still expected.
		fresh.setIfModifiedSince(System.currentTimeMillis()); // the saved state's time, to the second
		assertEquals(304, fresh.getResponseCode());
		HttpURLConnection stale = get(id);
		// Two seconds before the save is beyond that second, so the full content comes back with
		// 200.
		stale.setIfModifiedSince(before - 2000L);
		assertEquals(200, stale.getResponseCode());
	}

	@Test
	public void aRequestWithoutAnIdIsABadRequest() throws Exception {
		// Neither an id in the path nor an itemId parameter is given. The 400 body is read from
		// the error stream, since getInputStream throws for such a code.
		HttpURLConnection connection = get(""); //$NON-NLS-1$
		assertEquals(400, connection.getResponseCode());
		try (InputStream in = connection.getErrorStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("itemId")); //$NON-NLS-1$
		}
	}
}
