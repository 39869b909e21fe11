package com.ibm.team.workitem.service.internal.rest.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Saves, runs and deletes a work item query through the query REST services that the start serves.
 */
public class QueryRestServiceTest {

	private static final String QUERIES = "com.ibm.team.workitem.common.internal.rest.IQueryRestService"; //$NON-NLS-1$
	private static final String EDITOR = "com.ibm.team.workitem.common.internal.rest.IQueryEditorRestService"; //$NON-NLS-1$
	private static final String WORK_ITEM_QUERY = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$
	private static final String DISK_ITEMS = "{\"attributeExpressions\":[{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"values\":[\"Disk\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$

	private static HostMain fHost;
	private static String fProjectArea;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		IProjectArea projectArea = null;
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				projectArea = (IProjectArea) area;
		fProjectArea = projectArea.getItemId().getUuidValue();
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		IWorkItemType type = server.findWorkItemType(projectArea, "defect", null); //$NON-NLS-1$
		for (String summary : new String[] { "Disk full", "Disk slow", "Screen dark" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IWorkItem workItem = server.createWorkItem2(type);
			workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
			if (summary.equals("Disk full")) //$NON-NLS-1$
				workItem.setPriority(Identifier.create(IPriority.class, "priority.literal.high")); //$NON-NLS-1$
			items.saveItem(workItem);
		}
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	/** Calls the REST method; the answer's JSON, or the HTTP status (as a number node) of an error. */
	private static JsonNode call(String httpMethod, String service, String name, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2)
			form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String url = "http://127.0.0.1:" + fHost.getPort() + "/service/" + service + "/" + name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) new URL("GET".equals(httpMethod) ? url + "?" + form : url).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestMethod(httpMethod);
		if ("POST".equals(httpMethod)) { //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		if (connection.getResponseCode() != 200)
			return new ObjectMapper().getNodeFactory().numberNode(connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	private static String saveDiskQuery(String name) throws Exception {
		JsonNode report = call("POST", EDITOR, "saveQuery", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "name", name, "jsonExpression", DISK_ITEMS, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"setArguments", "resultColumns", "resultColumns", "id", "resultColumns", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(report.toString(), 0, report.get("severity").asInt()); //$NON-NLS-1$
		assertEquals(name, report.get("query").get("name").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		return report.get("query").get("itemId").asText(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void savedQueryRunsOverTheWorkItems() throws Exception {
		JsonNode resultSet = call("POST", QUERIES, "getResultSet", "itemId", saveDiskQuery("Disk items"), "columnIdentifiers", "summary", "maxResults", "10"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(resultSet.toString(), 2, resultSet.get("totalCount").asInt()); //$NON-NLS-1$
		assertEquals(2, resultSet.get("rows").size()); //$NON-NLS-1$
	}

	@Test
	public void deletedQueryNoLongerRuns() throws Exception {
		String query = saveDiskQuery("Disk items to delete"); //$NON-NLS-1$
		assertTrue(call("POST", QUERIES, "deleteQuery", "uuid", query).isNull()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(404, call("POST", QUERIES, "getResultSet", "itemId", query).asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void editorGivesTheSavedConditionAndColumns() throws Exception {
		JsonNode query = call("GET", EDITOR, "editableQuery", "itemId", saveDiskQuery("Disk items to edit")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(query.toString(), 2, query.get("columns").size()); //$NON-NLS-1$
		JsonNode condition = query.get("expression").get("termExpressions").get(1).get("attributeExpressions").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("Disk", condition.get("values").get(0).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void resultsSummarizeTheWorkItemsWithTheirPriority() throws Exception {
		JsonNode page = call("GET", QUERIES, "results", "projectAreaItemId", fProjectArea, "queryItemId", saveDiskQuery("Disk summaries")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(page.toString(), 2, page.get("totalQueryResultCount").asInt()); //$NON-NLS-1$
		StringBuilder priorities = new StringBuilder();
		for (JsonNode summary : page.get("workItemSummaryDTOs")) //$NON-NLS-1$
			priorities.append(summary.get("priorityName").asText()).append(' '); //$NON-NLS-1$
		assertTrue(page.toString(), priorities.toString().matches("(High null|null High) ")); //$NON-NLS-1$
	}

	@Test
	public void histogramCountsTheWorkItemsByValue() throws Exception {
		JsonNode histogram = call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", saveDiskQuery("Disk histogram"), "attributeId", "priority"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(histogram.toString(), 2, histogram.get("totalCount").asInt()); //$NON-NLS-1$
		assertEquals(histogram.toString(), 2, histogram.get("counts").size()); //$NON-NLS-1$
	}

	@Test
	public void durationIsPresentedWithAPatternOfTheLocalesFormat() throws Exception {
		JsonNode presentation = call("GET", EDITOR, "presentation", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "attributeIdentifier", "timeSpent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(presentation.toString(), presentation.get("widgetClass").asText().endsWith(".DurationWidget")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(presentation.toString(), presentation.get("properties").get("regularExpression").asText().startsWith("^")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(call("GET", EDITOR, "presentation", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "attributeIdentifier", "projectArea").isNull()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	@Test
	public void attributeTreeListsTheQueryableAttributes() throws Exception {
		JsonNode tree = call("GET", EDITOR, "attributeTree", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		StringBuilder ids = new StringBuilder(" "); //$NON-NLS-1$
		for (JsonNode child : tree.get("children")) //$NON-NLS-1$
			ids.append(child.get("item").get("id").asText()).append(' '); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ids.toString(), ids.toString().contains(" summary ") && ids.toString().contains(" priority ")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
