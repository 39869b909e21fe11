package com.ibm.team.workitem.service.internal.rest.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and reads and writes web items over HTTP through the item
 * type and attribute providers that the start hands to its web item service.
 */
public class ItemTypeProvidersTest extends HostTests {

	private static String fProjectAreaId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fProjectAreaId = HostTests.projectArea(fHost).getItemId().getUuidValue();
	}

	private static IWorkItem save(String summary) throws Exception {
		return create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "defect", summary); //$NON-NLS-1$
	}

	/** GETs (or, with a body, POSTs) web items of the type; answers the status and the JSON answer. */
	private static Object[] call(String itemType, String body, String... parameters) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2)
			query.append(i == 0 ? '?' : '&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8")); //$NON-NLS-1$
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() //$NON-NLS-1$
				+ "/service/com.ibm.team.rtc.common.internal.service.web.items.IItemService/" + itemType + query).openConnection(); //$NON-NLS-1$
		if (body != null) {
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Object[] { Integer.valueOf(status), new ObjectMapper().readValue(in, Object.class) };
		}
	}

	/** The items read, each a map of the asked attributes to their values. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> read(String itemType, String... parameters) throws Exception {
		Object[] answer = call(itemType, null, parameters);
		assertEquals(answer[1].toString(), 200, answer[0]);
		return (List<Map<String, Object>>) answer[1];
	}

	private static Map<String, Object> handle(String itemType, String itemId) {
		Map<String, Object> handle = new java.util.LinkedHashMap<String, Object>();
		handle.put("itemType", itemType); //$NON-NLS-1$
		handle.put("itemId", itemId); //$NON-NLS-1$
		return handle;
	}

	@Test
	public void workItemAttributesAreReadByItemIdAndById() throws Exception {
		IWorkItem workItem = save("Crash on start"); //$NON-NLS-1$
		List<Map<String, Object>> read = read("com.ibm.team.workitem:WorkItem", "id", String.valueOf(workItem.getId()), "id", workItem.getItemId().getUuidValue(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"attribute", "summary", "attribute", "type", "attribute", "creator", "attribute", "category"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(2, read.size());
		assertEquals(read.get(0), read.get(1));
		assertEquals("Crash on start", read.get(0).get("summary")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(handle("com.ibm.team.workitem.types.workItemType", fProjectAreaId + "/defect"), read.get(0).get("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(handle("com.ibm.team.repository:Contributor", workItem.getCreator().getItemId().getUuidValue()), read.get(0).get("creator")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(handle("com.ibm.team.workitem:Category", workItem.getCategory().getItemId().getUuidValue()), read.get(0).get("category")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void unsetAttributesAreReadAsNull() throws Exception {
		Map<String, Object> read = read("com.ibm.team.workitem:WorkItem", "id", String.valueOf(save("No due date").getId()), "attribute", "dueDate", "attribute", "severity.count").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(read.toString(), read.containsKey("dueDate") && read.get("dueDate") == null && read.get("severity.count") == null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void commentsAreReadWithTheirContent() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = save("Slow start"); //$NON-NLS-1$
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("Seen on Linux"))); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Object comments = read("com.ibm.team.workitem:WorkItem", "id", workItem.getItemId().getUuidValue(), "attribute", "comments").get(0).get("comments"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("Seen on Linux", ((Map<?, ?>) ((List<?>) comments).get(0)).get("content")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void contributorIsReadWithNameAndEmailAddress() throws Exception {
		String creator = save("Filed by Jane").getCreator().getItemId().getUuidValue(); //$NON-NLS-1$
		List<Map<String, Object>> read = read("com.ibm.team.repository:Contributor", "id", creator, "attribute", "name", "attribute", "emailAddress"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("Jane Doe", read.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("jdoe@localhost", read.get(0).get("emailAddress")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void workItemTypeAndEditorItemsAreResolvedFromTheProcessConfiguration() throws Exception {
		String defect = fProjectAreaId + "/defect"; //$NON-NLS-1$
		Map<String, Object> type = read("com.ibm.team.workitem.types.workItemType", "id", defect, "attribute", "label", "attribute", "editorBinding").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("Defect", type.get("label")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(handle("com.ibm.team.workitem.items:EditorBinding", defect), type.get("editorBinding")); //$NON-NLS-1$ //$NON-NLS-2$
		Object layouts = read("com.ibm.team.workitem.items:EditorBinding", "id", defect, "attribute", "editorLayouts").get(0).get("editorLayouts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(Collections.singletonList(handle("com.ibm.team.workitem.items:EditorLayout", fProjectAreaId + "/defect.editor")), layouts); //$NON-NLS-1$ //$NON-NLS-2$
		// a type that no editor is bound to has a binding with no layouts
		assertEquals(Collections.emptyList(), read("com.ibm.team.workitem.items:EditorBinding", "id", fProjectAreaId + "/story", "attribute", "editorLayouts").get(0).get("editorLayouts")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		Map<String, Object> tab = read("com.ibm.team.workitem.items:Tab", "id", fProjectAreaId + "/overview", "attribute", "title", "attribute", "layout").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals(Arrays.asList("Overview", "builtInOverviewLayout"), Arrays.asList(tab.get("title"), tab.get("layout"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Object sections = read("com.ibm.team.workitem.items:Tab", "id", fProjectAreaId + "/overview", "attribute", "sections").get(0).get("sections"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(sections.toString(), sections.toString().startsWith("[{id=details, title=Details, slot=details, property={}}, {id=discussion")); //$NON-NLS-1$
		assertEquals(4, ((List<?>) read("com.ibm.team.workitem.items:EditorLayout", "id", fProjectAreaId + "/defect.editor", "attribute", "tabs").get(0).get("tabs")).size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(Collections.emptyMap(), read("com.ibm.team.workitem.items:Section", "id", fProjectAreaId + "/details", "attribute", "property").get(0).get("property")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(Collections.emptyMap(), read("com.ibm.team.workitem.items:EditorLayout", "id", fProjectAreaId + "/defect.editor", "attribute", "property").get(0).get("property")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/** The task editor names the history tab Log, and the header tab puts the details section in its slot: the defect editor keeps both as declared. */
	@Test
	@SuppressWarnings("unchecked")
	public void editorAndTabReferencesKeepTheirOverridesToThemselves() throws Exception {
		String[] declared = new String[1];
		changeProcess(fHost, specification -> (declared[0] = specification).replaceFirst("(<editor id=\"task.editor\">\\s*<tab tabId=\"header\"/>\\s*)<tab tabId=\"history\"/>", "$1<tab tabId=\"history\" title=\"Log\"/>") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("<section sectionId=\"com.ibm.team.workitem.header.default\"/>", "<section sectionId=\"com.ibm.team.workitem.header.default\"/><section sectionId=\"details\" slot=\"header\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			List<Map<String, Object>> tabs = (List<Map<String, Object>>) read("com.ibm.team.workitem.items:EditorLayout", "id", fProjectAreaId + "/defect.editor", "attribute", "tabs").get(0).get("tabs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			assertEquals("History", tabs.get(3).get("title")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("details", ((List<Map<String, Object>>) tabs.get(0).get("sections")).get(0).get("slot")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			tabs = (List<Map<String, Object>>) read("com.ibm.team.workitem.items:EditorLayout", "id", fProjectAreaId + "/task.editor", "attribute", "tabs").get(0).get("tabs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			assertEquals("Log", tabs.get(1).get("title")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("header", ((List<Map<String, Object>>) tabs.get(0).get("sections")).get(1).get("slot")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			changeProcess(fHost, specification -> declared[0]);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void summaryIsWrittenThroughTheWorkItemWriter() throws Exception {
		String itemId = save("Crash on exit").getItemId().getUuidValue(); //$NON-NLS-1$
		Object[] answer = call("com.ibm.team.workitem:WorkItem", "{\"summary\":[\"Crash on shutdown\"]}", "id", itemId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(answer[1].toString(), 0, ((Map<String, Object>) answer[1]).get("severity")); //$NON-NLS-1$
		assertEquals("Crash on shutdown", read("com.ibm.team.workitem:WorkItem", "id", itemId, "attribute", "summary").get(0).get("summary")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Test
	public void changeRequestIsReadFromItsOSLCResource() throws Exception {
		String url = "http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.oslc.IOSLCService/resources/" + save("Disk full").getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Disk full", read("oslc.cm.changeRequest", "id", url, "attribute", "dcterms:title").get(0).get("dcterms:title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("Disk full", read("workItem", "id", url, "attribute", "dcterms:title").get(0).get("dcterms:title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// the status and type are links to their resources
		Map<String, Object> read = read("workItem", "id", url, "attribute", "oslc_cm:status", "attribute", "dcterms:type").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		String oslc = "http://127.0.0.1:" + fHost.getPort() + "/oslc/"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(handle("state", oslc + "workflows/" + fProjectAreaId + "/simple.workflow/states/simple.state.open"), read.get("oslc_cm:status")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(handle("type", oslc + "types/" + fProjectAreaId + "/defect"), read.get("dcterms:type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// and so is a resolved task's resolution
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem task = create(server, projectArea(fHost), "task", "Disk fixed"); //$NON-NLS-1$ //$NON-NLS-2$
		task.setResolution2(com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IResolution.class, "resolving.resolution.fixed")); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(task, null, "resolving.action.resolve").isOK()); //$NON-NLS-1$
		url = url.substring(0, url.lastIndexOf('/') + 1) + task.getId();
		assertEquals(handle("resolution", oslc + "workflows/" + fProjectAreaId + "/resolving.workflow/resolutions/resolving.resolution.fixed"), read("workItem", "id", url, "attribute", "rtc_cm:resolution").get(0).get("rtc_cm:resolution")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void malformedIdsAreRefusedWithTheId() throws Exception {
		Object[] workItem = call("com.ibm.team.workitem:WorkItem", null, "id", "no-such-id", "attribute", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(400, workItem[0]);
		assertEquals("no-such-id", ((Map<String, Object>) workItem[1]).get("errorMessage")); //$NON-NLS-1$ //$NON-NLS-2$
		Object[] section = call("com.ibm.team.workitem.items:Section", null, "id", "details", "attribute", "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(400, section[0]);
		assertTrue(section[1].toString(), ((String) ((Map<String, Object>) section[1]).get("errorMessage")).contains("not prefixed with project area id")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
