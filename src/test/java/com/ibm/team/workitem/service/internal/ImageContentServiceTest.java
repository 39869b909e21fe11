/*
 * Checks over HTTP that the image content service of the host started by HostTests serves an image
 * shipped in a class path library with its content type, a cache header and decodable pixels, and
 * answers the conditional, missing and non-image cases with 304, 404 and 403. Every request is
 * built by get from the host's port.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.ibm.team.workitem.common.internal.model.IImageContentService;

/**
 * Asks the image content service that the start serves for images that plug-ins ship (here one of
 * a library on the class path).
 */
public class ImageContentServiceTest extends HostTests {

	/**
	 * Builds a GET connection under /service/<service interface name>/; nothing is sent until a
	 * response field such as the code is first read.
	 */
	private static HttpURLConnection get(String path, long ifModifiedSince) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IImageContentService.class.getName() + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Zero sends no If-Modified-Since header, so the request is unconditional.
		if (ifModifiedSince > 0)
			connection.setIfModifiedSince(ifModifiedSince);
		return connection;
	}

	@Test
	public void shippedImageIsServedWithItsTypeAndCaching() throws Exception {
		HttpURLConnection connection = get("plugin/org.eclipse.emf.common/modeling32.png", 0); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		assertEquals("image/png", connection.getContentType()); //$NON-NLS-1$
		// The check is a substring match, so any Cache-Control value holding 43200 passes.
		assertTrue(connection.getHeaderField("Cache-Control").contains("43200")); //$NON-NLS-1$ //$NON-NLS-2$
		try (InputStream in = connection.getInputStream()) {
			// ImageIO.read returns null for bytes it cannot decode, which would fail here with a
			// NullPointerException rather than an assertion.
			assertEquals(32, ImageIO.read(in).getWidth());
		}
	}

	@Test
	public void unchangedMissingOrNonImageResources() throws Exception {
		// The current time is later than the shipped file's modification, so the service must
		// answer 304 Not Modified.
		assertEquals(304, get("plugin/org.eclipse.emf.common/modeling32.png", System.currentTimeMillis()).getResponseCode()); //$NON-NLS-1$
		assertEquals(404, get("plugin/org.eclipse.emf.common/missing.png", 0).getResponseCode()); //$NON-NLS-1$
		// plugin.xml exists in the bundle but is not an image, so it is refused with 403, not 404.
		assertEquals(403, get("plugin/com.ibm.team.workitem.service/plugin.xml", 0).getResponseCode()); //$NON-NLS-1$
	}
}
