package com.ibm.team.workitem.service.internal.rest.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.RestUtils;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Saves, runs and deletes a work item query through the query REST services that the start serves.
 */
public class QueryRestServiceTest extends HostTests {

	private static final String QUERIES = "com.ibm.team.workitem.common.internal.rest.IQueryRestService"; //$NON-NLS-1$
	private static final String EDITOR = "com.ibm.team.workitem.common.internal.rest.IQueryEditorRestService"; //$NON-NLS-1$
	private static final String WORK_ITEM_QUERY = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$
	/**
	 * Matches Disk full and Disk slow. Tests that expect two rows rely on no other work item's
	 * summary starting with "Disk".
	 */
	private static final String DISK_ITEMS = "{\"attributeExpressions\":[{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"values\":[\"Disk\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$

	private static String fProjectArea;
	private static String fWorkItem;
	private static String fScreenTask;
	private static String fCableTask;

	/**
	 * Builds the work items every test shares: three defects and two tasks. Other tests add their
	 * own items and run in no set order, so they filter by their own summaries or check with
	 * contains.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		fProjectArea = projectArea.getItemId().getUuidValue();
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		IWorkItemType type = server.findWorkItemType(projectArea, "defect", null); //$NON-NLS-1$
		for (String summary : new String[] { "Disk full", "Disk slow", "Screen dark" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IWorkItem workItem = server.createWorkItem2(type);
			workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
			// Only Disk full gets a priority, so Disk slow counts as Not Set in priority
			// histograms.
			if (summary.equals("Disk full")) //$NON-NLS-1$
				workItem.setPriority(Identifier.create(IPriority.class, "priority.literal.high")); //$NON-NLS-1$
			// Only Disk slow has severity.note, so Disk full has no entry under that key.
			if (summary.equals("Disk slow")) //$NON-NLS-1$
				workItem.setValue(server.findAttribute(projectArea, "severity.note", null), "loud"); //$NON-NLS-1$ //$NON-NLS-2$
			// Both Disk items get the tag disk and only Disk full gets full, which gives the tag
			// histogram "disk 2 full 1".
			if (summary.startsWith("Disk")) //$NON-NLS-1$
				workItem.setTags2(summary.equals("Disk full") ? Arrays.asList("disk", "full") : Arrays.asList("disk")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (summary.equals("Screen dark")) { //$NON-NLS-1$
				// This is the first iteration in the store. Other tests plan against the same one
				// and expect Screen dark to be the only work item planned for it.
				workItem.setTarget((IIteration) ((ItemStore) PlatformProxy.unwrap(items)).select(IIteration.class::isInstance).get(0));
				workItem.setDueDate(new java.sql.Timestamp(System.currentTimeMillis()));
			}
			// These defects are saved through the item service, not saveWorkItem2. The similarity
			// and full-text tests expect these three to be absent from the full-text index:
			// "screen" finds only the Screen task, and "cable" only the Cable task.
			items.saveItem(workItem);
			// This is overwritten on each pass, so it ends as Screen dark, the last summary.
			fWorkItem = workItem.getItemId().getUuidValue();
		}
		fScreenTask = create(server, projectArea, "task", "Screen task").getItemId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem cableTask = create(server, projectArea, "task", "Cable task"); //$NON-NLS-1$ //$NON-NLS-2$
		// the Cable task is the Screen task's parent and is related to Screen dark
		call("POST", "com.ibm.team.workitem.common.internal.rest.IWorkItemRestService", "workItem2", "itemId", cableTask.getItemId().getUuidValue(), "stateId", cableTask.getStateId().getUuidValue(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"updateLinks", "{\"cmd\":\"addLink\",\"type\":\"com.ibm.team.workitem.linktype.parentworkitem\",\"end\":\"source\",\"itemId\":\"" + fScreenTask + "\"}", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"updateLinks", "{\"cmd\":\"addLink\",\"type\":\"com.ibm.team.workitem.linktype.relatedworkitem\",\"end\":\"target\",\"itemId\":\"" + fWorkItem + "\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fCableTask = cableTask.getItemId().getUuidValue();
	}

	/** Calls the REST method; the answer's JSON, or the HTTP status (as a number node) of an error. */
	private static JsonNode call(String httpMethod, String service, String name, String... parameters) throws Exception {
		// Parameters are name/value pairs with URL-encoded values. The same form becomes a GET's
		// query string or a POST's body.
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
		// A failed call answers its status as a number node, so callers test asInt() or isNumber()
		// instead of catching an exception.
		if (connection.getResponseCode() != 200)
			return new ObjectMapper().getNodeFactory().numberNode(connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	/** Saves a query of the Disk work items, with the more parameters (e.g. a sharing or tags) given. */
	private static String saveDiskQuery(String name, String... more) throws Exception {
		return saveQuery(name, DISK_ITEMS, more);
	}

	/** Saves a query of the condition, with the more parameters given. */
	private static String saveQuery(String name, String condition, String... more) throws Exception {
		// setArguments names the fields this save sets. The two result columns, id and summary,
		// are what the editor later lists.
		String[] parameters = { "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "name", name, "jsonExpression", condition, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"setArguments", "resultColumns", "resultColumns", "id", "resultColumns", "summary" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The extra pairs are appended after the fixed ones. An itemId and stateId among them make
		// the save update an existing query instead of creating one.
		parameters = Arrays.copyOf(parameters, parameters.length + more.length);
		System.arraycopy(more, 0, parameters, parameters.length - more.length, more.length);
		JsonNode report = call("POST", EDITOR, "saveQuery", parameters); //$NON-NLS-1$ //$NON-NLS-2$
		// Severity 0 means the query was saved. On failure the report is the assertion message.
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

	/** A page of one row tells how many results there are: as total, as estimate and as available (the limit of the result set). */
	@Test
	public void pageOfTheResultsCountsAllResults() throws Exception {
		JsonNode resultSet = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", DISK_ITEMS, "columnIdentifiers", "summary", "maxResults", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		// The page holds one row of two results, while total, estimate and limit all report 2.
		assertEquals(resultSet.toString(), "1 2 2 2", resultSet.get("rows").size() + " " + resultSet.get("totalCount") + " " + resultSet.get("estimatedTotal") + " " + resultSet.get("limit")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** A predefined cross-repository (CALM) query's results from a start index and without a maximum are the rest of its work items. */
	@Test
	public void calmQueryResultsFromAStartIndexAreTheRest() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		for (String summary : new String[] { "Login per requirement", "Logout per requirement" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IWorkItem workItem = create(server, projectArea(fHost), "defect", summary); //$NON-NLS-1$
			IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
			references.add(ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.workitem.linktype.implementsRequirement").getTargetEndPointDescriptor(), //$NON-NLS-1$
					IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("http://requirements.example/7"))); //$NON-NLS-1$
			assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		}
		// Both defects above link to the same requirement. From start index 1 with no maximum,
		// only one of them is left.
		JsonNode page = call("GET", QUERIES, "results", "queryItemId", "_oHRpIBAIEd6j-av5kUkBQ1", "projectAreaItemId", fProjectArea, "startIndex", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(page.toString(), 1, page.get("workItemSummaryDTOs").size()); //$NON-NLS-1$
	}

	/** A link column gives the work items linked at its end: the parent column the parent, the children column the children. */
	@Test
	public void linkColumnsGiveTheLinkedWorkItems() throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"type\",\"operator\":\"is\",\"values\":[\"task\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		JsonNode rows = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "summary", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"columnIdentifiers", "link:com.ibm.team.workitem.linktype.parentworkitem:t", "columnIdentifiers", "link:com.ibm.team.workitem.linktype.parentworkitem:s", "maxResults", "10").get("rows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		StringBuilder links = new StringBuilder();
		// Info index 0 is the summary column, 1 the parent column (:t) and 2 the children column
		// (:s). findValuesAsText gathers the comment of each linked item.
		for (JsonNode row : rows)
			links.append(row.get("labels").get(0).asText()).append(": ").append(row.get("info").get(1).findValuesAsText("comment")).append(row.get("info").get(2).findValuesAsText("comment")).append('|'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The Screen task has the Cable task as its parent and no children, and the Cable task has
		// the reverse.
		assertTrue(links.toString(), links.toString().matches("Screen task: \\[Task \\d+: Cable task\\]\\[\\]\\|Cable task: \\[\\]\\[Task \\d+: Screen task\\]\\|")); //$NON-NLS-1$
	}

	/** A condition on a list (the children) compares each of its values with the list's elements: containing a work item answers its parent. */
	@Test
	public void listConditionAnswersTheWorkItemsWhoseListHoldsTheValue() throws Exception {
		// "containing" on the children column with the Screen task answers its parent.
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"link:com.ibm.team.workitem.linktype.parentworkitem:s\",\"operator\":\"containing\",\"values\":[\"" + fScreenTask + "\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		JsonNode rows = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "summary", "maxResults", "10").get("rows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertEquals(rows.toString(), 1, rows.size());
		assertEquals("Cable task", rows.get(0).get("labels").get(0).asText()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A condition on a symmetric link (related) finds the work items related from either side: the Cable task, which added the link, and the Screen dark defect. */
	@Test
	public void relatedConditionFindsBothSides() throws Exception {
		// The related link is symmetric: Screen dark finds the Cable task that added the link, and
		// the Cable task finds Screen dark.
		assertEquals("|Cable task|", related(fWorkItem)); //$NON-NLS-1$
		assertEquals("|Screen dark|", related(fCableTask)); //$NON-NLS-1$
	}

	/** A "link not exists" condition without a value answers the work items that have no link of its type, for related at neither end: not the Cable task nor Screen dark. */
	@Test
	public void linkNotExistsWithoutAValueFindsTheUnlinkedWorkItems() throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"link:com.ibm.team.workitem.linktype.relatedworkitem:t\",\"operator\":\"link not exists\",\"values\":[]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		String unlinked = summaries(condition, "50"); //$NON-NLS-1$
		assertTrue(unlinked, unlinked.contains("|Disk full|") && unlinked.contains("|Screen task|") && !unlinked.contains("|Cable task|") && !unlinked.contains("|Screen dark|")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A "link exists" condition without a value answers the work items that have a link of its type, for related at either end: the Cable task and Screen dark only. */
	@Test
	public void linkExistsWithoutAValueFindsTheLinkedWorkItems() throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"link:com.ibm.team.workitem.linktype.relatedworkitem:t\",\"operator\":\"link exists\",\"values\":[]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		String linked = summaries(condition, "50"); //$NON-NLS-1$
		// The length check leaves no room for any other summary.
		assertTrue(linked, linked.contains("|Cable task|") && linked.contains("|Screen dark|") && linked.length() == "|Cable task|Screen dark|".length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** "is not" on a custom attribute also finds the work items that have no value for it (no entry of its key), as for a built-in attribute. */
	@Test
	public void isNotOnACustomAttributeAlsoFindsTheWorkItemsWithoutAValue() throws Exception {
		// Disk full has no severity.note entry and still matches "is not".
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"severity.note\",\"operator\":\"is not\",\"values\":[\"loud\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		String found = summaries(condition, "50"); //$NON-NLS-1$
		assertTrue(found, found.contains("|Disk full|") && !found.contains("|Disk slow|")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** No value among the values of a condition on a custom date (a process change adds it) stands for the work items without a value: "is" answers them too, "is not" none of them. */
	@Test
	public void customDateConditionWithNoValueAmongItsValues() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The attribute is added by a process change, and only the two work items below get a
		// value for it.
		addAttribute(fHost, "review.date", "Review Date", "timestamp", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String summary : new String[] { "Review set", "Review later" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IWorkItem workItem = create(server, projectArea(fHost), "defect", summary); //$NON-NLS-1$
			workItem.setValue(server.findAttribute(projectArea(fHost), "review.date", null), java.sql.Timestamp.valueOf(summary.equals("Review set") ? "2026-07-26 12:00:00" : "2026-08-26 12:00:00")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		}
		// A JSON null among the values stands for no value, and %s takes the operator.
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"review.date\",\"operator\":\"%s\",\"values\":[null,\"2026-07-26 12:00:00\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		String found = summaries(String.format(condition, "is"), "50"); //$NON-NLS-1$ //$NON-NLS-2$
		// Disk full has no review date, so "is" answers it along with Review set.
		assertTrue(found, found.contains("|Review set|") && found.contains("|Disk full|") && !found.contains("|Review later|")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// "is not" leaves out both the matching date and the work items without a date.
		assertEquals("|Review later|", summaries(String.format(condition, "is not"), "50")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A relative date ("+1d") is the time that far from now: the tasks were created before tomorrow. */
	@Test
	public void relativeDateConditionComparesWithTheTimeFromNow() throws Exception {
		// +1d is now plus one day, so every task created during the run is before it. The type
		// condition limits the count to the two tasks.
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"type\",\"operator\":\"is\",\"values\":[\"task\"]},{\"attributeId\":\"creationDate\",\"operator\":\"before\",\"values\":[],\"variables\":[{\"id\":\"+1d\",\"name\":\"\",\"arguments\":\"\"}]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		assertEquals(2, call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "summary").get("totalCount").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	/** The current user variable stands for the signed-in contributor, who created the work items here. */
	@Test
	public void currentUserConditionComparesWithTheSignedInContributor() throws Exception {
		String createdBy = "{\"attributeExpressions\":[{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"values\":[\"Disk\"]},{\"attributeId\":\"creator\",\"operator\":\"%s\",\"variables\":[{\"id\":\"currentUser\",\"name\":\"\",\"arguments\":\"\"}]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		// Both Disk items were created by the signed-in contributor.
		assertEquals(2, call("POST", QUERIES, "getResultSet", "itemId", saveQuery("Disk items I created", String.format(createdBy, "is")), "columnIdentifiers", "summary").get("totalCount").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// "is not" matches none, which leaves only the leading '|'.
		assertEquals("|", summaries(String.format(createdBy, "is not"), "10")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** "in category" answers the work items filed against the category or one of its sub-categories. */
	@Test
	public void inCategoryAlsoFindsTheSubcategoriesWorkItems() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		ICategory general = server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0);
		// Wires is a sub-category of the first category. The summary condition narrows the result
		// to Wire loose.
		ICategory wires = server.saveCategory(((WorkItemCommon) server.getAuditableServer().getPeer(IWorkItemCommon.class)).createSubcategory(general, "Wires", null), null); //$NON-NLS-1$
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Wire loose"); //$NON-NLS-1$ //$NON-NLS-2$
		workItem.setCategory(wires);
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"category\",\"operator\":\"in category\",\"values\":[\"" + general.getItemId().getUuidValue() + "\"]},{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"values\":[\"Wire\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "summary").get("totalCount").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	/** The summaries of the work items that the condition (a JSON expression) answers, at most max of them, each followed by '|'. */
	private static String summaries(String condition, String max) throws Exception {
		// Starting with '|' lets callers match a whole summary as "|name|". No rows give "|".
		StringBuilder summaries = new StringBuilder("|"); //$NON-NLS-1$
		for (JsonNode row : call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "summary", "maxResults", max).get("rows")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			summaries.append(row.get("labels").get(0).asText()).append('|'); //$NON-NLS-1$
		return summaries.toString();
	}

	/** The summaries of the work items related to the work item, each followed by '|'. */
	private static String related(String workItem) throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"link:com.ibm.team.workitem.linktype.relatedworkitem:t\",\"operator\":\"containing\",\"values\":[\"" + workItem + "\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		return summaries(condition, "10"); //$NON-NLS-1$
	}

	/** The summaries of the work items that a condition of the similarity expression answers, each followed by '|'. */
	private static String similar(String similarity) throws Exception {
		String condition = "{\"attributeExpressions\":[],\"termExpressions\":[],\"similarityExpressions\":[" + similarity + "],\"operator\":\"AND\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		return summaries(condition, "10"); //$NON-NLS-1$
	}

	/** A similarity condition answers the work items that the full-text index finds like its text, or like its work item (not that one itself); only the work item saves index them. */
	@Test
	public void similarityConditionAnswersTheSimilarWorkItems() throws Exception {
		// An empty itemId asks by the text alone.
		assertEquals("|Screen task|", similar("{\"itemId\":\"\",\"summary\":\"screen\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		// When asked by the Screen task, the answer leaves that work item itself out.
		assertEquals("|Cable task|", similar("{\"itemId\":\"" + fScreenTask + "\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("|", similar("{\"itemId\":\"\",\"summary\":\"zebra\"}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A similarity condition's text is read for its stack traces: a frame finds the work item whose description holds it. */
	@Test
	public void similarityConditionFindsTheWorkItemOfAStackTraceFrame() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Import hangs"); //$NON-NLS-1$ //$NON-NLS-2$
		workItem.setHTMLDescription(XMLString.createFromPlainText("java.io.IOException\n\tat com.example.io.CsvReader.readLine(CsvReader.java:88)")); //$NON-NLS-1$
		server.saveWorkItem2(workItem, null, null);
		assertEquals("|Import hangs|", similar("{\"itemId\":\"\",\"summary\":\"Stuck\",\"content\":\"\\tat com.example.io.CsvReader.readLine(CsvReader.java:5)\"}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Work items without a summary are not like each other: an unset summary is no text. */
	@Test
	public void workItemsWithoutASummaryAreNotSimilar() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String first = null;
		for (int i = 0; i < 2; i++) {
			IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
			workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
			assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
			// This keeps the first work item's id. Neither work item has a summary.
			first = first == null ? workItem.getItemId().getUuidValue() : first;
		}
		assertEquals("|", similar("{\"itemId\":\"" + first + "\"}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A full-text condition (on the attribute all) answers the work items whose text holds its word. */
	@Test
	public void fullTextConditionAnswersTheWorkItemsThatHoldItsWord() throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"all\",\"operator\":\"contains\",\"values\":[\"cable\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		JsonNode resultSet = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "summary", "maxResults", "10"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertEquals(resultSet.toString(), 1, resultSet.path("rows").size()); //$NON-NLS-1$
		assertEquals("Cable task", resultSet.get("rows").get(0).get("labels").get(0).asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The results of a full-text search summarize each work item with its category, as their profile asks. */
	@Test
	public void fullTextResultsSummarizeTheWorkItemsWithTheirCategory() throws Exception {
		JsonNode page = call("GET", QUERIES, "results", "projectAreaItemId", fProjectArea, "fullText", "cable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(page.toString(), 1, page.path("totalQueryResultCount").asInt()); //$NON-NLS-1$
		assertEquals(page.toString(), "General", page.get("workItemSummaryDTOs").get(0).get("categoryName").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void deletedQueryNoLongerRuns() throws Exception {
		String query = saveDiskQuery("Disk items to delete"); //$NON-NLS-1$
		// A delete answers JSON null, and the deleted query's item id then answers 404.
		assertTrue(call("POST", QUERIES, "deleteQuery", "uuid", query).isNull()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(404, call("POST", QUERIES, "getResultSet", "itemId", query).asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void editorGivesTheSavedConditionAndColumns() throws Exception {
		JsonNode query = call("GET", EDITOR, "editableQuery", "itemId", saveDiskQuery("Disk items to edit")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(query.toString(), 2, query.get("columns").size()); //$NON-NLS-1$
		// termExpressions index 0 is the project area condition the editor adds, and index 1 holds
		// the saved conditions.
		JsonNode condition = query.get("expression").get("termExpressions").get(1).get("attributeExpressions").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("Disk", condition.get("values").get(0).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Example Project", query.get("expression").get("termExpressions").get(0).get("attributeExpressions").get(0).get("values").get(0).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("summary", condition.get("attribute").get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("starts with", condition.get("operator").get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The editor reads a query's variables with their ids, so that the condition read back saves again and answers the same work items. */
	@Test
	public void variablesReadByTheEditorSaveAgain() throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"creationDate\",\"operator\":\"after\",\"values\":[],\"variables\":[{\"id\":\"%s\",\"name\":\"\",\"arguments\":\"\"}]},{\"attributeId\":\"state\",\"operator\":\"is\",\"values\":[],\"variables\":[{\"id\":\"%s\",\"name\":\"\",\"arguments\":\"\"}]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		String query = saveQuery("Recent open", String.format(condition, "-5d", "status:1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String rows = call("POST", QUERIES, "getResultSet", "itemId", query, "columnIdentifiers", "summary", "maxResults", "50").get("rows").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// The Cable task was created during this run and is not closed, so it must be among the
		// rows.
		assertTrue(rows, rows.contains("Cable task")); //$NON-NLS-1$
		JsonNode read = call("GET", EDITOR, "editableQuery", "itemId", query); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JsonNode conditions = read.get("expression").get("termExpressions").get(1).get("attributeExpressions"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Re-saves with the variable ids and the state that the editor read, so the same query is
		// updated. The ids must come back unchanged and the rows must stay the same.
		saveQuery("Recent open", String.format(condition, conditions.get(0).get("variables").get(0).get("id").asText(), conditions.get(1).get("variables").get(0).get("id").asText()), "itemId", query, "stateId", read.get("stateId").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		conditions = call("GET", EDITOR, "editableQuery", "itemId", query).get("expression").get("termExpressions").get(1).get("attributeExpressions"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("-5d", conditions.get(0).get("variables").get(0).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("status:1", conditions.get(1).get("variables").get(0).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(rows, call("POST", QUERIES, "getResultSet", "itemId", query, "columnIdentifiers", "summary", "maxResults", "50").get("rows").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** Saves a query of the one condition (an attribute expression's JSON) and answers that condition as the editor reads it back. */
	private static JsonNode editedCondition(String name, String condition) throws Exception {
		String query = saveQuery(name, "{\"attributeExpressions\":[" + condition + "],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"); //$NON-NLS-1$ //$NON-NLS-2$
		return call("GET", EDITOR, "editableQuery", "itemId", query).get("expression").get("termExpressions").get(1).get("attributeExpressions").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	/** A condition on no value (the due date is unset) is read back for editing with that value, and saves again as it was read: the same work items, not Screen dark, which is due. */
	@Test
	public void editorGivesTheConditionOnNoValue() throws Exception {
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"dueDate\",\"operator\":\"is\",\"values\":[%s]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		// The unquoted null is a JSON null value and means no due date.
		String query = saveQuery("Undue", String.format(condition, "null")); //$NON-NLS-1$ //$NON-NLS-2$
		String rows = call("POST", QUERIES, "getResultSet", "itemId", query, "columnIdentifiers", "summary", "maxResults", "50").get("rows").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertTrue(rows, rows.contains("Disk full") && !rows.contains("Screen dark")); //$NON-NLS-1$ //$NON-NLS-2$
		JsonNode read = call("GET", EDITOR, "editableQuery", "itemId", query); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JsonNode value = read.get("expression").get("termExpressions").get(1).get("attributeExpressions").get(0).path("values").path(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The editor reads the no-value entry with the label Unassigned. Its id, sent back as a
		// string, must mean the same condition.
		assertEquals(value.toString(), "Unassigned", value.path("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		saveQuery("Undue", String.format(condition, "\"" + value.path("id").asText() + "\""), "itemId", query, "stateId", read.get("stateId").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(rows, call("POST", QUERIES, "getResultSet", "itemId", query, "columnIdentifiers", "summary", "maxResults", "50").get("rows").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** Unassigned, as the value set offers it for an iteration (id ""), is a condition on no iteration: the unplanned work items, not Screen dark. */
	@Test
	public void conditionOnTheUnassignedIterationFindsTheUnplannedWorkItems() throws Exception {
		// The first queryable value of target is Unassigned.
		String unassigned = call("GET", "com.ibm.team.workitem.common.internal.rest.IWorkItemRestService", "allQueryableValues", "projectAreaItemId", fProjectArea, "attributeId", "target").get("uiItems").get(0).get("id").asText(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		String found = summaries("{\"attributeExpressions\":[{\"attributeId\":\"target\",\"operator\":\"is\",\"values\":[\"" + unassigned + "\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}", "50"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(found, found.contains("|Disk full|") && !found.contains("|Screen dark|")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A duration condition read back for editing saves again as it was: its value's id (milliseconds) is read as the same duration. */
	@Test
	public void durationConditionReadByTheEditorSavesAgain() throws Exception {
		String condition = "{\"attributeId\":\"timeSpent\",\"operator\":\"is\",\"values\":[\"%s\"]}"; //$NON-NLS-1$
		// The editor gives a duration's id in milliseconds. For example, 2h reads back as 2 × 3600
		// × 1000 = 7200000, and that id must save again as 2h.
		String id = editedCondition("Two hours", String.format(condition, "2h")).path("values").path(0).path("id").asText(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(id, "2h", editedCondition("Two hours again", String.format(condition, id)).path("values").path(0).path("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A condition on a list of categories that a process change adds is read back for editing with the category's name. */
	@Test
	public void editorGivesTheCategoryOfACategoryListConditionByName() throws Exception {
		IProjectArea area = projectArea(fHost);
		addAttribute(fHost, "areas", "Areas", "categoryList", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String category = ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(area, ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue();
		JsonNode condition = editedCondition("In areas", "{\"attributeId\":\"areas\",\"operator\":\"is\",\"values\":[\"" + category + "\"]}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(condition.toString(), "General", condition.path("values").path(0).path("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A parameter variable is read back for editing by the id and name that a save reads it by. */
	@Test
	public void editorGivesAParameterVariableByItsIdAndName() throws Exception {
		JsonNode variable = editedCondition("Owned by whom", "{\"attributeId\":\"owner\",\"operator\":\"is\",\"variables\":[{\"id\":\"parameterVariable\",\"name\":\"Who\",\"arguments\":\"\"}]}").path("variables").path(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(variable.toString(), "parameterVariable Who", variable.path("id").asText() + ' ' + variable.path("name").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A query of a parameter variable, whose value the runs give; and that value: the condition on the summaries that start with Disk. */
	private static final String WHICH = "{\"attributeExpressions\":[{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"variables\":[{\"id\":\"parameterVariable\",\"name\":\"What\",\"arguments\":\"\"}]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
	/**
	 * Parameter values are keyed by the variable's name, What, and each value is a full attribute
	 * expression.
	 */
	private static final String DISK_VALUE = "{\"What\":{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"values\":[\"Disk\"]}}"; //$NON-NLS-1$

	/** A query with a parameter variable runs with the condition given as the variable's value: it finds the two Disk work items. */
	@Test
	public void parameterQueryRunsWithTheGivenValue() throws Exception {
		JsonNode rows = call("POST", QUERIES, "getResultSet", "itemId", saveQuery("Which", WHICH), "columnIdentifiers", "summary", "maxResults", "50", "jsonParameterValues", DISK_VALUE).get("rows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.toString(), rows.toString().contains("Disk full") && rows.toString().contains("Disk slow")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A histogram of a query with a parameter variable counts the work items of the value's condition, those without a value (Disk slow's priority) too. */
	@Test
	public void parameterQueryHistogramCountsTheUnsetValuesOfTheGivenValue() throws Exception {
		// Of the two Disk items, Disk full is High and Disk slow has no priority, which is counted
		// as Not Set.
		assertEquals("High 1 Not Set 1 ", labels(call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", saveQuery("Which priority", WHICH), "attributeId", "priority", "jsonParameterValues", DISK_VALUE))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	}

	/** A re-save from a state that is no longer the query's current one answers the save conflict and leaves the query unshared. */
	@Test
	public void resavingFromAnOldStateAnswersTheSaveConflict() throws Exception {
		String query = saveDiskQuery("Disk items once"); //$NON-NLS-1$
		String stale = call("GET", EDITOR, "editableQuery", "itemId", query).get("stateId").asText(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// This save moves the query to a new state, which leaves stale out of date.
		saveDiskQuery("Disk items twice", "itemId", query, "stateId", stale); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only the name and the sharing are set. The conflict must keep the sharing from being
		// stored.
		JsonNode report = call("POST", EDITOR, "saveQuery", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "itemId", query, "stateId", stale, "name", "Disk items thrice", "setArguments", "name", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
				"setArguments", "teamAreaAssociations", "teamAreaAssociations", fProjectArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(report.toString(), "The query was modified by someone else in the meantime.", report.path("infos").path(0).path("description").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, call("GET", EDITOR, "editableQuery", "itemId", query).get("teamAreaAssociations").size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A query saved sorted by the summary keeps that order when it is renamed (the sorting is not sent again), and the editor shows it. */
	@Test
	public void renamedQueryKeepsItsSorting() throws Exception {
		// Ascending sort by summary puts Disk full first.
		String query = saveDiskQuery("Disk items by summary", "setArguments", "sortColumns", "sortColumns", "summary", "sortDirections", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String state = call("GET", EDITOR, "editableQuery", "itemId", query).get("stateId").asText(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// setArguments lists only name, so the sorting is not sent again and must be kept.
		call("POST", EDITOR, "saveQuery", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "itemId", query, "stateId", state, "name", "Disk items renamed", "setArguments", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertEquals("summary", call("GET", EDITOR, "editableQuery", "itemId", query).get("sorting").get(0).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		JsonNode rows = call("POST", QUERIES, "getResultSet", "itemId", query, "columnIdentifiers", "summary", "maxResults", "10").get("rows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(rows.toString(), "Disk full", rows.get(0).get("labels").get(0).asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The export links that the editor gives a saved query answer its results as CSV and as HTML. */
	@Test
	public void exportLinksAnswerTheExports() throws Exception {
		JsonNode query = call("GET", EDITOR, "editableQuery", "itemId", saveDiskQuery("Disk items to export")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String link : new String[] { "csvExportLink", "htmlExportLink" }) { //$NON-NLS-1$ //$NON-NLS-2$
			// The export links are paths on the same host.
			HttpURLConnection export = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + query.get(link).asText()).openConnection(); //$NON-NLS-1$
			// String.valueOf covers a missing content type, which getContentType answers as null.
			assertTrue(link + ' ' + export.getContentType(), String.valueOf(export.getContentType()).startsWith(link.startsWith("csv") ? "text/csv" : "text/html")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Test
	public void resultsSummarizeTheWorkItemsWithTheirPriority() throws Exception {
		JsonNode page = call("GET", QUERIES, "results", "projectAreaItemId", fProjectArea, "queryItemId", saveDiskQuery("Disk summaries")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(page.toString(), 2, page.get("totalQueryResultCount").asInt()); //$NON-NLS-1$
		StringBuilder priorities = new StringBuilder();
		for (JsonNode summary : page.get("workItemSummaryDTOs")) //$NON-NLS-1$
			priorities.append(summary.get("priorityName").asText()).append(' '); //$NON-NLS-1$
		// The two rows come in no fixed order. Disk slow's missing priority reads as the text
		// "null".
		assertTrue(page.toString(), priorities.toString().matches("(High null|null High) ")); //$NON-NLS-1$
	}

	/** The approvals column gives each approval of a work item with its state and how many of its approvers are at that state; a condition on the approvals finds the approver's work items. */
	@Test
	public void approvalsColumnGivesEachApprovalWithItsStateAndTheConditionItsApproversWorkItems() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Reviewed"); //$NON-NLS-1$ //$NON-NLS-2$
		IApprovals approvals = workItem.getApprovals();
		approvals.add(approvals.createApproval(approvals.createDescriptor("review", "Look at it"), workItem.getCreator())); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String condition = "{\"attributeExpressions\":[{\"attributeId\":\"summary\",\"operator\":\"starts with\",\"values\":[\"Reviewed\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$
		JsonNode row = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "jsonExpression", condition, "columnIdentifiers", "approvals", "maxResults", "1").get("rows").get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		// The label holds the descriptor's name, the approval state, and how many approvers are at
		// that state out of all of them, here 1 of 1.
		assertEquals(row.toString(), "Look at it (pending, 1 of 1)", row.get("info").get(0).get("item").get(0).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// a condition on the approvals answers the work items of which the contributor is an approver
		condition = "{\"attributeExpressions\":[{\"attributeId\":\"approvals\",\"operator\":\"is\",\"values\":[\"" + workItem.getCreator().getItemId().getUuidValue() + "\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		String rows = summaries(condition, "50"); //$NON-NLS-1$
		assertTrue(rows, rows.contains("|Reviewed|") && !rows.contains("|Disk full|")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A status group answers the work items in the states of that group of their workflows (no work item here is closed). */
	@Test
	public void resultsOfAStatusGroupAreTheWorkItemsInItsStates() throws Exception {
		JsonNode open = call("GET", QUERIES, "results", "projectAreaItemId", fProjectArea, "status", "open"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(open.toString(), open.toString().contains("Screen task")); //$NON-NLS-1$
		assertEquals(0, call("GET", QUERIES, "results", "projectAreaItemId", fProjectArea, "status", "closed").get("totalQueryResultCount").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	@Test
	public void histogramCountsTheWorkItemsByValue() throws Exception {
		JsonNode histogram = call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", saveDiskQuery("Disk histogram"), "attributeId", "priority"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(histogram.toString(), 2, histogram.get("totalCount").asInt()); //$NON-NLS-1$
		// There are two counts: High and Not Set.
		assertEquals(histogram.toString(), 2, histogram.get("counts").size()); //$NON-NLS-1$
		// each tag counts the work items that have it
		assertEquals("disk 2 full 1 ", labels(call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", saveDiskQuery("Disk tags"), "attributeId", "tags"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		// the approvals are no enumeration: no histogram counts them
		assertTrue(call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", saveDiskQuery("Disk approvals"), "attributeId", "approvals").isNumber()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}

	/** A condition and a histogram on the work item type read the type the work items hold; the state histogram is labelled by the states' names. */
	@Test
	public void typeConditionAndHistogramsReadTheWorkItems() throws Exception {
		String tasks = saveQuery("Tasks", "{\"attributeExpressions\":[{\"attributeId\":\"type\",\"operator\":\"is\",\"values\":[\"task\"]}],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, call("POST", QUERIES, "getResultSet", "itemId", tasks, "columnIdentifiers", "summary").get("totalCount").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String all = saveQuery("All", "{\"attributeExpressions\":[],\"termExpressions\":[],\"similarityExpressions\":[],\"operator\":\"AND\"}"); //$NON-NLS-1$ //$NON-NLS-2$
		JsonNode byType = call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", all, "attributeId", "type"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals(byType.toString(), "Defect 3 Task 2 ", labels(byType)); //$NON-NLS-1$
		JsonNode byState = call("GET", QUERIES, "histogram", "projectAreaItemId", fProjectArea, "queryItemId", all, "attributeId", "state"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// The state histogram is labelled by state names, not ids.
		assertTrue(byState.toString(), labels(byState).endsWith("Open 2 ")); //$NON-NLS-1$
	}

	/** The histogram's labels, each with its count. */
	private static String labels(JsonNode histogram) {
		StringBuilder labels = new StringBuilder();
		for (JsonNode count : histogram.get("counts")) //$NON-NLS-1$
			labels.append(count.get("value").get("label").asText()).append(' ').append(count.get("count").asInt()).append(' '); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return labels.toString();
	}

	@Test
	public void durationIsPresentedWithAPatternOfTheLocalesFormat() throws Exception {
		JsonNode presentation = call("GET", EDITOR, "presentation", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "attributeIdentifier", "timeSpent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(presentation.toString(), presentation.get("widgetClass").asText().endsWith(".DurationWidget")); //$NON-NLS-1$ //$NON-NLS-2$
		String pattern = presentation.get("properties").get("regularExpression").asText(); //$NON-NLS-1$ //$NON-NLS-2$
		// The pattern accepts hours with minutes and fractional days, and refuses plain words.
		assertTrue(pattern, "2h 30m".matches(pattern) && "1.5d".matches(pattern) && !"soon".matches(pattern)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// projectArea has no presentation, so the answer is JSON null.
		assertTrue(call("GET", EDITOR, "presentation", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "attributeIdentifier", "projectArea").isNull()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	/** The editor offers the operators of an attribute's type: the text comparisons for text, the bounds for numbers and times. */
	@Test
	public void presentationOffersTheOperatorsOfTheAttributesType() throws Exception {
		assertEquals("[is, is not, contains, not contains, starts with, ends with]", operators("summary")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[is, is not, greater or equals, smaller or equals]", operators("id")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[is, is not, before, after]", operators("creationDate")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[is, is not]", operators("priority")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String operators(String attribute) throws Exception {
		// findValuesAsText collects every "id" under the operators, in order.
		return call("GET", EDITOR, "presentation", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY, "attributeIdentifier", attribute).get("operators").findValuesAsText("id").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	@Test
	public void attributeTreeListsTheQueryableAttributes() throws Exception {
		JsonNode tree = call("GET", EDITOR, "attributeTree", "projectAreaItemId", fProjectArea, "queryType", WORK_ITEM_QUERY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		StringBuilder ids = new StringBuilder(" "); //$NON-NLS-1$
		for (JsonNode child : tree.get("children")) //$NON-NLS-1$
			ids.append(child.get("item").get("id").asText()).append(' '); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ids.toString(), ids.toString().contains(" summary ") && ids.toString().contains(" priority ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The names of the queries in the list (or in the "queries" of a scope). */
	private static String names(JsonNode queries) {
		StringBuilder names = new StringBuilder("|"); //$NON-NLS-1$
		// Takes either a plain list or a scope object that holds its list under "queries".
		for (JsonNode query : queries.has("queries") ? queries.get("queries") : queries) //$NON-NLS-1$ //$NON-NLS-2$
			names.append(query.get("name").asText()).append('|'); //$NON-NLS-1$
		return names.toString();
	}

	private static String shareDiskQuery(String name) throws Exception {
		// Sharing means associating the query with the project area.
		return saveDiskQuery(name, "setArguments", "teamAreaAssociations", "teamAreaAssociations", fProjectArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void ownersQueriesAreTheUnsharedOnes() throws Exception {
		saveDiskQuery("Own disk items"); //$NON-NLS-1$
		shareDiskQuery("Disk items for all"); //$NON-NLS-1$
		// "current" stands for the signed-in contributor.
		String names = names(call("GET", QUERIES, "queriesForOwner", "projectAreaItemId", fProjectArea, "ownerItemId", "current")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(names, names.contains("|Own disk items|") && !names.contains("|Disk items for all|")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void predefinedQueriesAreTheSharedOnes() throws Exception {
		saveDiskQuery("Unshared disk items"); //$NON-NLS-1$
		shareDiskQuery("Project disk items"); //$NON-NLS-1$
		String names = names(call("GET", QUERIES, "predefinedQueries", "projectAreaItemId", fProjectArea)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(names, names.contains("|Project disk items|") && !names.contains("|Unshared disk items|")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Without a scope id the project scope gives the project's, the shared and the personal queries; a team scope needs an id. */
	@Test
	public void scopedQueriesAreGroupedByScope() throws Exception {
		saveDiskQuery("Scoped own"); //$NON-NLS-1$
		shareDiskQuery("Scoped shared"); //$NON-NLS-1$
		// Scope 3 without a scope id answers three groups.
		JsonNode scopes = call("GET", QUERIES, "scopedQueries", "projectAreaItemId", fProjectArea, "scope", "3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(scopes.toString(), 3, scopes.size());
		assertEquals(3, scopes.get(0).get("scope").asInt()); //$NON-NLS-1$
		// The first group, scope 3, holds the shared queries but not the personal ones.
		assertTrue(names(scopes.get(0)), names(scopes.get(0)).contains("|Scoped shared|") && !names(scopes.get(0)).contains("|Scoped own|")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, scopes.get(2).get("scope").asInt()); //$NON-NLS-1$
		// The last group, scope 0, holds the personal queries.
		assertTrue(names(scopes.get(2)), names(scopes.get(2)).contains("|Scoped own|")); //$NON-NLS-1$
		// Scope 2 needs a scope id, and without one it is refused with 400.
		assertEquals(400, call("GET", QUERIES, "scopedQueries", "projectAreaItemId", fProjectArea, "scope", "2").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** The Quick Planner's queries are those tagged as its internal ones. */
	@Test
	public void quickPlannerQueriesAreTheInternalOnes() throws Exception {
		// The plan tag makes this a Quick Planner query.
		saveDiskQuery("Planned disk items", "tags", "com.ibm.team.qp.plan"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		saveDiskQuery("Unplanned disk items"); //$NON-NLS-1$
		String names = names(call("GET", QUERIES, "quickPlannerQueries", "projectAreaItemId", fProjectArea, "scope", "0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("|Planned disk items|", names); //$NON-NLS-1$
		// An unknown scope is refused with 400.
		assertEquals(400, call("GET", QUERIES, "quickPlannerQueries", "projectAreaItemId", fProjectArea, "scope", "9").asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void defaultQueryIsTheRecentlyCreatedQuery() throws Exception {
		// No query has the recentlyCreated id yet, so the answer is JSON null.
		assertTrue(call("GET", QUERIES, "defaultQuery", "projectAreaItemId", fProjectArea).isNull()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IQueryServer queries = (IQueryServer) fHost.getService(IQueryServer.class.getName());
		IQueryDescriptor query = queries.createQuery(RestUtils.getProjectArea(fProjectArea), WORK_ITEM_QUERY, "Recently created", new Term(Term.Operator.AND)); //$NON-NLS-1$
		// The default query is found by this id, not by its name.
		query.setId("com.ibm.team.workitem.queries.predefined.recentlyCreated"); //$NON-NLS-1$
		queries.save(query, null);
		assertEquals("Recently created", call("GET", QUERIES, "defaultQuery", "projectAreaItemId", fProjectArea).get("name").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** Stored queries asked for by their ids come in the order of the ids; an id that matches nothing is skipped. */
	@Test
	public void queriesAreReadByTheirIds() throws Exception {
		IQueryServer queries = (IQueryServer) fHost.getService(IQueryServer.class.getName());
		for (String id : new String[] { "disk.first", "disk.second" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IQueryDescriptor query = queries.createQuery(RestUtils.getProjectArea(fProjectArea), WORK_ITEM_QUERY, id, new Term(Term.Operator.AND));
			query.setId(id);
			queries.save(query, null);
		}
		// Queries come in the order asked, second before first, and the unknown id is skipped.
		assertEquals("|disk.second|disk.first|", names(call("GET", QUERIES, "queries", "projectAreaItemId", fProjectArea, "ids", "disk.second", "ids", "no.such.query", "ids", "disk.first"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
	}

	/** A query given by its conditions, or a stored one by its item id, runs sorted and paged; neither is refused. */
	@Test
	public void executeRunsTheConditionsOrAStoredQuery() throws Exception {
		String startsWithDisk = "{\"expression\":[{\"attribute\":{\"id\":\"summary\"},\"operator\":{\"id\":\"starts with\"},\"values\":[{\"id\":\"Disk\"}]}]}"; //$NON-NLS-1$
		// orderDirections false puts Disk slow first. maxResults 1 pages a single row while the
		// total still counts 2.
		JsonNode page = call("POST", QUERIES, "execute", "projectAreaItemId", fProjectArea, "jsonQuery", startsWithDisk, "orderAttributes", "summary", "orderDirections", "false", "maxResults", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		assertEquals(page.toString(), 2, page.get("totalQueryResultCount").asInt()); //$NON-NLS-1$
		assertEquals(1, page.get("workItemSummaryDTOs").size()); //$NON-NLS-1$
		assertEquals("Disk slow", page.get("workItemSummaryDTOs").get(0).get("summary").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A stored query is given by its item id alone, in the same jsonQuery parameter.
		String stored = "{\"itemId\":\"" + saveDiskQuery("Executed disk items") + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(2, call("POST", QUERIES, "execute", "projectAreaItemId", fProjectArea, "jsonQuery", stored).get("workItemSummaryDTOs").size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Without jsonQuery the call is refused.
		assertEquals(400, call("POST", QUERIES, "execute", "projectAreaItemId", fProjectArea).asInt()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Where the process maps a link type to the attribute derived from the planned for, a query by a
	 * configuration and that link type answers the work items planned for the iterations of the
	 * configuration's releases.
	 */
	@Test
	public void configurationAndLinkTypeFindTheWorkItemsPlannedForItsReleases() throws Exception {
		// Maps the implementsRequirement link type to the derived planned-for attribute.
		changeProcess(fHost, specification -> specification.replaceFirst("<data>", //$NON-NLS-1$
				"<data><configuration-data id=\"com.ibm.team.workitem.configuration.linkTypeMappings\"><linkTypeMapping linkType=\"com.ibm.team.workitem.linktype.implementsRequirement\" attribute=\"com.ibm.team.workitem.ple.derivedFromPlannedFor\"/></configuration-data>")); //$NON-NLS-1$
		String iteration = ((IIteration) ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(IIteration.class::isInstance).get(0)).getItemId().getUuidValue();
		// The release ties the configuration URI to the first iteration, which only Screen dark is
		// planned for.
		call("POST", "com.ibm.team.workitem.common.internal.rest.IWorkItemRestService", "releases", "projectAreaItemId", fProjectArea, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"releases", "[{\"name\":\"1.0\",\"configurationURI\":\"http://cm.example/gc/1\",\"iteration\":{\"id\":\"" + iteration + "\"}}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JsonNode page = call("GET", QUERIES, "results", "projectAreaItemId", fProjectArea, "configurationURI", "http://cm.example/gc/1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"oslcLinkTypes", "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/com.ibm.team.workitem.linktype.implementsRequirement.implements"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(page.toString(), 1, page.get("totalQueryResultCount").asInt()); //$NON-NLS-1$
		assertEquals("Screen dark", page.get("workItemSummaryDTOs").get(0).get("summary").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A lifecycle query limited to the current iteration answers the plan items planned for the project's current iteration only. */
	@Test
	public void currentIterationQueryAnswersTheWorkItemsPlannedForIt() throws Exception {
		// Adds a planItem type in the task category.
		changeProcess(fHost, specification -> specification.replaceFirst("<attributeDefinitions>", "<type id=\"planItem\" name=\"Plan Item\" category=\"task\"/><attributeDefinitions>")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem planned = create(server, projectArea(fHost), "planItem", "Planned story"); //$NON-NLS-1$ //$NON-NLS-2$
		planned.setTarget((IIteration) ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(IIteration.class::isInstance).get(0));
		assertTrue(server.saveWorkItem2(planned, null, null).isOK());
		create(server, projectArea(fHost), "planItem", "Unplanned story"); //$NON-NLS-1$ //$NON-NLS-2$
		// The predefined lifecycle query is run by its id.
		JsonNode rows = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "id", "com.ibm.team.workitem.queries.lifecycle.planItemsWithoutTestCase.current", "columnIdentifiers", "summary").get("rows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals(rows.toString(), 1, rows.size());
		assertEquals("Planned story", rows.get(0).get("labels").get(0).asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		planned = copy(server, planned); // planned for nothing again, as the other tests expect of the iteration
		planned.setTarget(null);
		assertTrue(server.saveWorkItem2(planned, null, null).isOK());
	}

	/** A link to a requirement added through the work item REST service is found by the lifecycle query of its link type, with the requirement's label. */
	@Test
	public void workItemTrackingARequirementIsFoundByItsLifecycleQuery() throws Exception {
		IWorkItem tracker = create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "defect", "Requirement tracker"); //$NON-NLS-1$ //$NON-NLS-2$
		// The link is sent as a URI with a comment, and that comment appears as the requirement's
		// label in the row.
		JsonNode report = call("POST", "com.ibm.team.workitem.common.internal.rest.IWorkItemRestService", "workItem2", "itemId", tracker.getItemId().getUuidValue(), "stateId", tracker.getStateId().getUuidValue(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"updateLinks", "{\"cmd\":\"addLink\",\"type\":\"com.ibm.team.workitem.linktype.rm.tracksRequirement\",\"end\":\"target\",\"uri\":\"http://example.com/rm/1\",\"comment\":\"Login\"}"); //$NON-NLS-1$ //$NON-NLS-2$
		// asInt(-1) makes a report without a severity fail.
		assertEquals(report.toString(), 0, report.path("severity").asInt(-1)); //$NON-NLS-1$
		JsonNode rows = call("POST", QUERIES, "getResultSet", "projectAreaItemId", fProjectArea, "id", "com.ibm.team.workitem.queries.lifecycle.openRequirementsChangeRequests", "columnIdentifiers", "summary").get("rows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertTrue(String.valueOf(rows), rows != null && rows.size() == 1 && rows.get(0).toString().contains("\"comment\":\"Login\"")); //$NON-NLS-1$
	}

	@Test
	public void workItemTemplatesAreListedWithTheirVariables() throws Exception {
		// Each variable is given as a ${...} placeholder, and the template's work item is Screen
		// dark.
		call("POST", QUERIES, "createWorkItemTemplate", "projectAreaId", fProjectArea, "name", "Disk check", "variables", "${mediumHtml}", "variables", "${priority}", "variables", "${contributor}", "workitems", fWorkItem); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
		JsonNode templates = call("GET", QUERIES, "workItemTemplates", "projectAreaItemId", fProjectArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(templates.toString(), "Disk check", templates.get(0).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		// a variable of an attribute type is given by an attribute of that type: the summary's, the priority's and the owner's
		// (the template's own owner, its creator, is read before the work items' owner variable)
		assertEquals("summary", templates.get(0).get("attributeVariables").get(0).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("priority", templates.get(0).get("attributeVariables").get(1).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("owner", templates.get(0).get("attributeVariables").get(2).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
