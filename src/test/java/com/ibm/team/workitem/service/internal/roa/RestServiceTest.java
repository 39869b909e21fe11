/*
 * Sends GET, POST and DELETE requests to the REST service alias on the running host's port and
 * checks the status codes, content types and bodies that come back. The other tests call
 * ResourceUtils, ResourceContext and ContentTypeRegistry directly. They check how handles are
 * parsed, how a parent resource is resolved, how exceptions map to statuses and how a path's
 * extension sets its content type. Every test uses fHost, which HostTests must have started first.
 */
package com.ibm.team.workitem.service.internal.roa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;
import com.ibm.team.workitem.service.internal.roa.resources.WorkItemResource;

/**
 * Starts the host stand-in on plugin.xml and asks roa's RestService over HTTP.
 */
public class RestServiceTest extends HostTests {

	/**
	 * The URL joins the host's port, IRestService.SERVICE_ALIAS and the relative path; no request
	 * is sent until a caller reads the response code or a stream.
	 */
	private static HttpURLConnection request(String method, String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/" + IRestService.SERVICE_ALIAS + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		return connection;
	}

	private static String body(HttpURLConnection connection) throws Exception {
		// HttpURLConnection throws from getInputStream for statuses of 400 and above, so those
		// read the error stream instead; it may be null, which gives an empty string.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	@Test
	public void docsFileIsServed() throws Exception {
		HttpURLConnection connection = request("GET", "docs/index.html"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, connection.getResponseCode());
		assertTrue(body(connection).contains("IRestService")); //$NON-NLS-1$
	}

	@Test
	public void missingResourcesAreNotFound() throws Exception {
		assertEquals(404, request("GET", "docs/none.html").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection connection = request("GET", "nothing/here.json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, connection.getResponseCode());
		// A missing path that ends in .json is still answered with a text/json content type.
		assertTrue(connection.getContentType().startsWith("text/json")); //$NON-NLS-1$
	}

	@Test
	public void deleteAndPostAreRefused() throws Exception {
		// Both methods are refused with 405 even though the same file is served to GET.
		assertEquals(405, request("DELETE", "docs/index.html").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(405, request("POST", "docs/index.html").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void badHandlesAreBadRequests() throws Exception {
		// The empty id and a three-part id are both refused with BadRequestException, which maps
		// to 400.
		for (String id : new String[] { "", "a,b,c" }) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, id);
				fail(id);
			} catch (BadRequestException e) {
				assertEquals(400, ResourceUtils.getHttpStatus(e));
			}
		}
		// With two comma-separated parts, the second becomes the state id: "_a,_b" gives "_b".
		assertEquals("_b", ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, "_a,_b").getStateId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A context's parent is the nearest resource above it that resolves: here the work item above a segment that names none of its attributes. */
	@Test
	public void parentResourceIsTheNearestThatResolves() throws Exception {
		IWorkItem workItem = create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "defect", "Parent"); //$NON-NLS-1$ //$NON-NLS-2$
		// The path runs two segments past the work item's id, and "nothing" names no attribute, so
		// the nearest resolving resource is the work item.
		IPath path = new Path("workitems/" + workItem.getItemId().getUuidValue() + "/nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(new ResourceContext("http://127.0.0.1/", path, path).getParentResource() instanceof WorkItemResource); //$NON-NLS-1$
	}

	@Test
	public void exceptionsMapToStatus() {
		assertEquals(404, ResourceUtils.getHttpStatus(new ItemNotFoundException("x"))); //$NON-NLS-1$
		assertEquals(409, ResourceUtils.getHttpStatus(new StaleDataException("x"))); //$NON-NLS-1$
		assertEquals(415, ResourceUtils.getHttpStatus(new UnsupportedMediaTypeException("a/b"))); //$NON-NLS-1$
		assertEquals(500, ResourceUtils.getHttpStatus(new IllegalStateException()));
	}

	@Test
	public void longestExtensionGivesTheContentType() {
		// "wi/1.hover.html" matches the longer ".hover.html" rather than ".html", so that whole
		// suffix is stripped to "wi/1" and the type is HOVER_HTML.
		ContentTypeRegistry.TypedPath path = ContentTypeRegistry.getInstance().getTypedPath("wi/1.hover.html"); //$NON-NLS-1$
		assertEquals("wi/1", path.getNormalizedPath()); //$NON-NLS-1$
		assertEquals(ContentType.HOVER_HTML, path.getContentType());
		// A path with no extension gives UNKNOWN.
		assertEquals(ContentType.UNKNOWN, ContentTypeRegistry.getInstance().getTypedPath("wi/1").getContentType()); //$NON-NLS-1$
	}
}
