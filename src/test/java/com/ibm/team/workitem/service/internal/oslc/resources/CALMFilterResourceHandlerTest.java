package com.ibm.team.workitem.service.internal.oslc.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service over HTTP for the CALM filters
 * of the seeded project area, whose process configures the ready-for-testing state group.
 */
public class CALMFilterResourceHandlerTest extends HostTests {

	/** The status and the body of a GET of the path under the OSLC service, in OSLC 2.0 JSON. */
	private static String get(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		int status = connection.getResponseCode();
		// The error stream carries the body of a 4xx or 5xx answer and may be null, which is then
		// answered as an empty body.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A saved defect; resolved with the workflow's resolve action when asked. */
	private static IWorkItem save(String summary, boolean resolve) throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", summary); //$NON-NLS-1$
		if (resolve)
			assertTrue(server.saveWorkItem2(copy(server, workItem), null, "simple.action.resolve").isOK()); //$NON-NLS-1$
		return workItem;
	}

	@Test
	public void filtersKeepTheNamedWorkItemsOfTheirStateGroup() throws Exception {
		IWorkItem open = save("Open one", false); //$NON-NLS-1$
		IWorkItem resolved = save("Resolved one", true); //$NON-NLS-1$
		// One item is named by its numeric id (itemName) and the other by its UUID (itemOid), so
		// both URI forms reach the filter.
		String items = "?item=http://h/resource/itemName/com.ibm.team.workitem.WorkItem/" + open.getId() //$NON-NLS-1$
				+ "&item=http://h/resource/itemOid/com.ibm.team.workitem.WorkItem/" + resolved.getItemId().getUuidValue(); //$NON-NLS-1$
		String filters = "filters/" + projectArea(fHost).getItemId().getUuidValue() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		String openItems = get(filters + "openItems" + items); //$NON-NLS-1$
		// Each filter must keep only the named items whose state lies in its group, so the other
		// item's title must be absent.
		assertTrue(openItems, openItems.startsWith("200 ") && openItems.contains("\"dcterms:title\":\"Open one\"") && !openItems.contains("Resolved one")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String resolvedItems = get(filters + "resolvedItems" + items); //$NON-NLS-1$
		assertTrue(resolvedItems, resolvedItems.contains("\"dcterms:title\":\"Resolved one\"") && !resolvedItems.contains("Open one")); //$NON-NLS-1$ //$NON-NLS-2$
		// In the seeded process the ready-for-testing group holds the resolved state, so only the
		// resolved defect is kept.
		String readyForTesting = get(filters + "readyForTesting" + items); //$NON-NLS-1$
		assertTrue(readyForTesting, readyForTesting.contains("\"dcterms:title\":\"Resolved one\"") && !readyForTesting.contains("Open one")); //$NON-NLS-1$ //$NON-NLS-2$
		// Without item parameters the filter answers an empty list, not every open item of the
		// project area.
		assertEquals("200 []", get(filters + "openItems")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void unknownFilterAndBadItemAreRefused() throws Exception {
		String filters = "filters/" + projectArea(fHost).getItemId().getUuidValue() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("404", get(filters + "noSuchFilter").substring(0, 3)); //$NON-NLS-1$ //$NON-NLS-2$
		// An itemName whose id is not a number is a bad request, not an unknown item.
		assertEquals("400", get(filters + "openItems?item=http://h/resource/itemName/com.ibm.team.workitem.WorkItem/x").substring(0, 3)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
