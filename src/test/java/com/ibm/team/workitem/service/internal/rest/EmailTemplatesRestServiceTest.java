package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and reads, stores and test-renders a project area's email
 * templates over HTTP.
 */
public class EmailTemplatesRestServiceTest extends HostTests {

	/**
	 * The query is appended as given, so it must start with "?" or be empty.
	 */
	private static HttpURLConnection get(String query) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IEmailTemplatesRestService.class.getName() + "/emailTemplatesForProjectArea" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void projectAreaWithoutStoredTemplatesAnswersTheDefaults() throws Exception {
		IProjectArea area = projectArea(fHost);
		HttpURLConnection connection = get("?projectAreaItemId=" + area.getItemId().getUuidValue()); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) { //$NON-NLS-1$
			// The \A delimiter makes the whole stream one token.
			String body = s.useDelimiter("\\A").next(); //$NON-NLS-1$
			assertTrue(body, body.startsWith("[") && body.contains("\"subject\"") && body.contains("\"plainTextBody\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Test
	public void missingProjectAreaIsRefused() throws Exception {
		// Any client or server error is accepted when projectAreaItemId is absent.
		assertTrue(get("").getResponseCode() >= 400); //$NON-NLS-1$
	}

	/** Posts the form to the named call; answers the status code and the body. */
	private static String post(String name, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IEmailTemplatesRestService.class.getName() + "/" + name).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// At 400 and above the body comes from the error stream, which may be null. Then only the
		// code and a space are answered.
		try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void aSavedTemplateIsReadBackAndRendered() throws Exception {
		IProjectArea area = projectArea(fHost);
		// The stateId read here is reused by every save below, so only the first save matches the
		// current state.
		String ids = "projectAreaItemId=" + area.getItemId().getUuidValue() + "&stateId=" + area.getStateId().getUuidValue() + "&emailTemplates="; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String stored = "Stored $workItem.title $workItem.resolution"; //$NON-NLS-1$
		// A successful save answers 200 with the body "null".
		assertEquals("200 null", post("emailTemplatesForProjectArea", ids + URLEncoder.encode("[{\"id\":\"workItemChange\",\"name\":\"Mine\",\"subject\":\"" + stored + "\",\"plainTextBody\":\"Line 1\\nLine 2\"}]", "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		post("emailTemplatesForProjectArea", ids + "[]"); // an empty array stores nothing //$NON-NLS-1$ //$NON-NLS-2$
		String stale = post("emailTemplatesForProjectArea", ids + URLEncoder.encode("[{\"id\":\"workItemChange\",\"name\":\"Stale\",\"subject\":\"Overwritten\"}]", "UTF-8")); // the state read is no longer the current one //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A stale state is refused with 400 and this message, and the first save stays stored.
		assertTrue(stale, stale.startsWith("400 ") && stale.contains("modified by someone else")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection connection = get("?projectAreaItemId=" + area.getItemId().getUuidValue()); //$NON-NLS-1$
		try (InputStream in = connection.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The newline stays escaped in the JSON answer.
			assertTrue(body, body.contains("\"subject\":\"" + stored + "\"") && body.contains("Line 1\\nLine 2") && !body.contains("messagesAtMe")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Rendered")); //$NON-NLS-1$
		// Only the resolution id is given; its display name is resolved when the template is
		// rendered.
		workItem.setResolution2(Identifier.create(IResolution.class, "resolving.resolution.fixed")); // named by the workflows of the project area, without a workflow given //$NON-NLS-1$
		workItem = (IWorkItem) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem);
		// The creator serves as both recipient and modifier.
		String me = workItem.getCreator().getItemId().getUuidValue();
		String result = post("testEmailTemplate", "templateId=workItemChange&changeEventType=WORKITEM_CHANGED&workItem=" + workItem.getItemId().getUuidValue() + "&recipient=" + me + "&modifier=" + me + "&template=" + URLEncoder.encode(stored, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The title renders as the plain summary and the resolution as its name. "exceptions" is
		// the JSON string "[]", not an array.
		assertTrue(result, result.startsWith("200 ") && result.contains("\"template\":\"Stored Rendered Fixed\"") && result.contains("\"exceptions\":\"[]\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
