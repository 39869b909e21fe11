package com.ibm.team.workitem.service.internal.oslc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service over HTTP.
 */
public class OSLCServiceTest {

	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File(System.getProperty("host.pluginXml", "src/main/resources/plugin.xml")), 0); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	private static int status(String method, String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		return connection.getResponseCode();
	}

	/** The status and body of a GET, asking for the media type in the given OSLC version (null: none). */
	private static String get(String accept, String version, String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", accept); //$NON-NLS-1$
		if (version != null)
			connection.setRequestProperty("OSLC-Core-Version", version); //$NON-NLS-1$
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void errorIsAnsweredInTheRequestedRepresentation() throws Exception {
		String json1 = get("application/json", null, "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json1, json1.startsWith("404 ") && json1.contains("\"oslc_cm:status\" : 404") && json1.contains("not found: nothing/here")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String json2 = get("application/json", "2.0", "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(json2, json2.contains("\"oslc:statusCode\":404") && json2.contains("\"oslc:prefixes\":{\"oslc\":\"http://open-services.net/ns/core#\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		String rdf = get("application/rdf+xml", null, "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(rdf, rdf.contains("<oslc:statusCode>404</oslc:statusCode>") && rdf.contains("rdf:resource=\"http://open-services.net/ns/core#Error\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String turtle = get("text/turtle", null, "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(turtle, turtle.contains("a       oslc:Error")); //$NON-NLS-1$
	}

	@Test
	public void workItemQueryIsParsedAndRun() throws Exception {
		IProjectArea projectArea = (IProjectArea) ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null)[0];
		String collection = "contexts/" + projectArea.getItemId().getUuidValue() + "/workitems?"; //$NON-NLS-1$ //$NON-NLS-2$
		String none = get("application/json", "2.0", collection + "oslc.prefix=x=%3Chttp://x%23%3E&oslc.where=x:summary%3D%22None%22&oslc.select=dcterms:title&oslc.orderBy=-x:id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(none, none.startsWith("200 ") && none.contains("\"oslc:totalCount\":0") && none.contains("/workitems\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String xml = get("application/xml", null, collection + "oslc_cm.query=dcterms:title%3D%22None%22"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(xml, xml.startsWith("200 ") && xml.contains(":Collection ") && xml.contains("totalCount=\"0\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String bad = get("application/json", "2.0", collection + "oslc.where=dcterms:title%3D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(bad, bad.startsWith("400 ") && bad.contains("Unexpected symbol")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void savedWorkItemIsAnsweredAsOSLCJSON20WithItsTitle() throws Exception {
		IProjectArea projectArea = (IProjectArea) ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null)[0];
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on start")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String json = get("application/json", "2.0", "resources/" + workItem.getId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(json, json.startsWith("200 ") && json.contains("\"dcterms:title\":\"Crash on start\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void startCreatesTheService() {
		assertTrue(fHost.getService(IOSLCService.class.getName()) instanceof OSLCService);
	}

	@Test
	public void pathWithoutResourceHandlerIsNotFound() throws Exception {
		assertEquals(404, status("GET", "nothing/here.json")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, status("DELETE", "nothing")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
