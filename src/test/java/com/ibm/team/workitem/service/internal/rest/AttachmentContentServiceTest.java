/*
 * Checks attachment downloads from the running host over HTTP by item location. storeAttachment
 * writes the bytes into the content store and saves an attachment item that refers to them,
 * calling the stores directly rather than any REST call. It returns the generated id that the
 * download path needs. The tests check the status, the headers and the body, that HTML content is
 * served as bytes, and that an unknown or malformed location gives a 500.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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
 * Starts the host stand-in on plugin.xml, stores an attachment and downloads its content over HTTP.
 */
public class AttachmentContentServiceTest extends HostTests {

	/**
	 * The interface's full name is the path segment after /service/ that selects the service.
	 */
	private static final String SERVICE = "com.ibm.team.workitem.common.internal.rest.IAttachmentRestService"; //$NON-NLS-1$

	/**
	 * The services are unwrapped and cast to the store classes so that the content and the item
	 * can be saved without a request. Callers get back the item id used to build the download
	 * location.
	 */
	private static UUID storeAttachment(String name, String contentType, String text, long modified) throws Exception {
		ContentStore contents = (ContentStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IContentService")); //$NON-NLS-1$
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
		IContent content = contents.store(contentType, "UTF-8", text.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		UUID id = UUID.generate();
		// The name set here is what Content-Disposition is expected to carry. The modified date
		// set here is not what the Last-Modified header is checked against.
		items.saveItem(new HostItem(IAttachment.ITEM_TYPE, id, IAttachment.class, IAttachmentHandle.class).set("name", name).set("content", content).set("modified", new Date(modified)).asItem()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return id;
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + SERVICE + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void downloadAnswersTheStoredContentWithItsHeaders() throws Exception {
		// Last-Modified carries whole seconds, so the lower bound is cut to a second: 12345678 ms
		// becomes 12345000. The header must then lie between this point and now, not at the stored
		// 1000000 ms.
		long before = System.currentTimeMillis() / 1000 * 1000;
		UUID id = storeAttachment("notes.txt", "text/plain", "first line", 1000000L); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = get("resource/itemOid/com.ibm.team.workitem.Attachment/" + id.getUuidValue()); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("text/plain")); //$NON-NLS-1$
		// "first line" is 10 bytes in UTF-8.
		assertEquals(10, connection.getContentLength());
		assertTrue(connection.getLastModified() >= before && connection.getLastModified() <= System.currentTimeMillis()); // the saved state's time
		assertTrue(connection.getHeaderField("Content-Disposition").contains("notes.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		assertEquals("first line", body.toString("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void contentThatABrowserWouldRunIsAnsweredAsBytes() throws Exception {
		// HTML with a script element is answered as application/octet-stream, so a browser treats
		// it as a download and does not render it.
		UUID id = storeAttachment("page.html", "text/html", "<script></script>", 0L); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = get("resource/itemOid/com.ibm.team.workitem.Attachment/" + id.getUuidValue()); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/octet-stream", connection.getContentType()); //$NON-NLS-1$
	}

	@Test
	public void unknownOrMalformedLocationIsAServerError() throws Exception {
		// A freshly generated id that was never stored gives 500, and so does a path that is no
		// item location at all.
		assertEquals(500, get("resource/itemOid/com.ibm.team.workitem.Attachment/" + UUID.generate().getUuidValue()).getResponseCode()); //$NON-NLS-1$
		assertEquals(500, get("no%20location").getResponseCode()); //$NON-NLS-1$
	}
}
