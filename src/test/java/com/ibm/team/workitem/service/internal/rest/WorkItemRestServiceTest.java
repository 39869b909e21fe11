package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and reads and saves work items over HTTP through the work
 * item REST service.
 */
public class WorkItemRestServiceTest extends HostTests {

	/**
	 * Set once in setUpClass and shared by every test. All tests run against the one host, so each
	 * test creates its own work items and must not depend on how many others exist.
	 */
	private static String fProjectAreaId;
	private static String fCategoryId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Kept as a UUID string because every REST form takes the project area as text.
		fProjectAreaId = projectArea(fHost).getItemId().getUuidValue();
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Takes the first category of the project area. The seed must define at least one, or
		// get(0) throws, and every work item posted by postNew is filed under it.
		ICategory category = server.findCategories(RestUtils.getProjectArea(fProjectAreaId), ICategory.FULL_PROFILE, null).get(0);
		fCategoryId = category.getItemId().getUuidValue();
	}

	/** Calls the service's method of the name (GET, or POST with the form) and answers its JSON. */
	private static Object call(String method, String name, String... parameters) throws Exception {
		// An HTTP error comes back as an AssertionError whose message starts with the status code.
		// The tests that expect a refusal catch it and check for "400 ".
		return WorkItemRestServiceCalls.call(fHost, method, name, parameters);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> postNew(String summary) throws Exception {
		// Identifiers and values are repeated parameters paired by position, so each
		// attributeIdentifiers must be followed by its own attributeValues.
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "projectAreaItemId", fProjectAreaId, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"attributeIdentifiers", "type", "attributeValues", "defect", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"attributeIdentifiers", "category", "attributeValues", fCategoryId, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"attributeIdentifiers", "summary", "attributeValues", summary); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The whole report is the failure message, so a refused save shows its infos. Every
		// successful save in this class answers severity 0.
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		// The saved work item carries the itemId and stateId that any later save of it must send
		// back.
		return (Map<String, Object>) report.get("workItem"); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> get(String itemId, String... more) throws Exception {
		// Puts the item id in front of the extra name-value pairs. For example, get(id,
		// "attributes", "summary") sends itemId=id&attributes=summary.
		String[] parameters = new String[more.length + 2];
		parameters[0] = "itemId"; //$NON-NLS-1$
		parameters[1] = itemId;
		System.arraycopy(more, 0, parameters, 2, more.length);
		// workItemDTO2 is the second form of the read; workItemDTO is the first (see
		// workItemIsReadInTheFirstForm).
		return (Map<String, Object>) call("GET", "workItemDTO2", parameters); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("unchecked")
	private static Object attribute(Map<String, Object> workItem, String attribute, String field) {
		// Reads attributes, then the named attribute, then its field. This throws a
		// NullPointerException if the read did not answer that attribute.
		return ((Map<String, Object>) ((Map<String, Object>) workItem.get("attributes")).get(attribute)).get(field); //$NON-NLS-1$
	}

	@Test
	public void postedWorkItemIsReadBackWithItsHistory() throws Exception {
		Map<String, Object> posted = postNew("Crash on start"); //$NON-NLS-1$
		// Only the summary attribute is asked for, yet the answer still holds the history under
		// "changes".
		Map<String, Object> read = get((String) posted.get("itemId"), "attributes", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Crash on start", attribute(read, "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(posted.get("stateId"), read.get("stateId")); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> changes = (List<Map<String, Object>>) read.get("changes"); //$NON-NLS-1$
		// A newly posted work item has exactly one history entry, its creation.
		assertEquals(1, changes.size());
		assertTrue((String) changes.get(0).get("content"), ((String) changes.get(0).get("content")).contains("Crash on start")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The creator's location (by its item id) that the form hands out answers the contributor. */
	@Test
	public void creatorLocationAnswersTheContributor() throws Exception {
		// The creator's locationUri is a full URL served by the same host.
		String location = (String) attribute(get((String) postNew("Located").get("itemId"), "attributes", "creator"), "creator", "locationUri"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(location).openConnection();
		// Asks for JSON, whose body names the creator's user id.
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(location, 200, connection.getResponseCode());
		assertTrue(new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("jdoe")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void severalWorkItemsAreReadInTheOrderAsked() throws Exception {
		String first = (String) postNew("First").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		String second = (String) postNew("Second").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		// Item ids go in the repeated "s" and attributes in "a". The answer follows the order
		// asked, not the order of creation, so the second item comes first here.
		List<Map<String, Object>> read = (List<Map<String, Object>>) call("GET", "workItems", "s", second, "s", first, "a", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(2, read.size());
		assertEquals("Second", attribute(read.get(0), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("First", attribute(read.get(1), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void workflowActionAndCommentAreSavedAndShownInTheHistory() throws Exception {
		Map<String, Object> posted = postNew("Wrong label"); //$NON-NLS-1$
		String itemId = (String) posted.get("itemId"); //$NON-NLS-1$
		// The stateId from the post is the current one. Sending an outdated one is refused as a
		// conflict (see changeToAnOutdatedStateIsReportedAsAConflict).
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "itemId", itemId, "stateId", (String) posted.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"action", "simple.action.resolve", "attributeIdentifiers", "comments", "attributeValues", "Fixed in build 2, @jroe"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		Map<String, Object> saved = (Map<String, Object>) report.get("workItem"); //$NON-NLS-1$
		// The save answers the saved work item, so the new state is checked without a second read.
		assertEquals("simple.state.resolved", attribute(saved, "state", "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the discussion reads the comment, and its creator, from the comments value
		Map<String, Object> read = ((List<Map<String, Object>>) attribute(get(itemId, "attributes", "comments"), "comments", "items")).get(0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(read.toString(), read.get("content").toString().startsWith("Fixed in build 2") && "jdoe".equals(((Map<String, Object>) read.get("creator")).get("userId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// Entry 0 is the creation and entry 1 is this save.
		List<Map<String, Object>> changes = (List<Map<String, Object>>) get(itemId).get("changes"); //$NON-NLS-1$
		String change = (String) changes.get(1).get("content"); //$NON-NLS-1$
		// History content is HTML, so the arrow and the spaces around it are entities and must
		// match exactly.
		assertTrue(change, change.contains("Open&nbsp;&nbsp;&rarr;&nbsp;&nbsp;Resolved") && change.contains("Fixed in build 2")); //$NON-NLS-1$ //$NON-NLS-2$
		// The link uses the comment's zero-based index, while its label counts from one: comment 0
		// is shown as "Comment 1".
		String link = "http://127.0.0.1:" + fHost.getPort() + "/oslc/resources/" + itemId + "/comments/0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(change, change.contains("<a href=\"" + link + "\">Comment 1</a>")); //$NON-NLS-1$ //$NON-NLS-2$
		// the link answers the comment to a browser's request
		java.net.HttpURLConnection comment = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
		// Asking as a browser does gets the comment back as HTML.
		comment.setRequestProperty("Accept", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, comment.getResponseCode());
		assertTrue(new String(comment.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Fixed in build 2")); //$NON-NLS-1$
		// and a mention's link answers the contributor
		String mention = "resource/itemName/com.ibm.team.repository.Contributor/jroe"; //$NON-NLS-1$
		assertTrue(change, change.contains("href=\"" + mention + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + fHost.getPort() + "/" + mention).openConnection()).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void resolutionAndPriorityChangesAreShownByNameInTheHistory() throws Exception {
		// A task has no summary here. Its type's workflow has the resolve action and the
		// resolutions used below.
		Map<String, Object> task = (Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "projectAreaItemId", fProjectAreaId, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"attributeIdentifiers", "type", "attributeValues", "task", "attributeIdentifiers", "category", "attributeValues", fCategoryId)).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		String itemId = (String) task.get("itemId"); //$NON-NLS-1$
		// The report is not checked; the history read below shows whether the save happened.
		call("POST", "workItem2", "itemId", itemId, "stateId", (String) task.get("stateId"), "action", "resolving.action.resolve", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"attributeIdentifiers", "resolution", "attributeValues", "resolving.resolution.fixed", "attributeIdentifiers", "priority", "attributeValues", "priority.literal.high"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		String change = (String) ((List<Map<String, Object>>) get(itemId).get("changes")).get(1).get("content"); //$NON-NLS-1$ //$NON-NLS-2$
		// An unset resolution is shown as an escaped "<None>", while an unset priority is shown as
		// plain "None". Both checks match the exact table cells of the history HTML.
		assertTrue(change, change.contains("Resolution&nbsp;</td><td class=\"HistoryColumn1\">&lt;None&gt;&nbsp;&nbsp;&rarr;&nbsp;&nbsp;Fixed")); //$NON-NLS-1$
		assertTrue(change, change.contains("Priority&nbsp;</td><td class=\"HistoryColumn1\">None&nbsp;&nbsp;&rarr;&nbsp;&nbsp;High")); //$NON-NLS-1$
		// the editor of the resolved task offers its state's action and resolutions
		StringBuilder offered = new StringBuilder();
		// Each entry of allValues holds one asked attribute, with its offered values under
		// uiItems.
		for (Map<String, Object> values : (List<Map<String, Object>>) ((Map<String, Object>) call("GET", "workItemEditableProperties", "itemId", itemId, "ids", "actionValues", "ids", "resolution")).get("allValues")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			for (Map<String, Object> value : (List<Map<String, Object>>) values.get("uiItems")) //$NON-NLS-1$
				offered.append(values.get("attributeName")).append(':').append(value.get("label")).append(' '); //$NON-NLS-1$ //$NON-NLS-2$
		// Labels are joined with single spaces, so "Fixed" must be offered directly before
		// "Duplicate".
		assertTrue(offered.toString(), offered.toString().contains("actionValues:Reopen") && offered.toString().contains("resolution:Fixed resolution:Duplicate")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void draftIsReadByItsDraftId() throws Exception {
		// The draft is made through the server library, because the REST service is only used here
		// to read it.
		WorkItemServer server = (WorkItemServer) WorkItemServerLibraries.getLibrary((IAuditableServer) fHost.getService(IAuditableServer.class.getName()), IWorkItemServer.class);
		IWorkItem draft = server.createWorkItem2(server.findWorkItemType(RestUtils.getProjectArea(fProjectAreaId), "defect", null)); //$NON-NLS-1$
		draft.setHTMLSummary(XMLString.createFromPlainText("Half written")); //$NON-NLS-1$
		// A draft has a draft id of its own, separate from the work item's item id.
		UUID draftId = server.saveWorkItemAsDraft(draft, null);
		// The item id is left blank so that the read is chosen by the draft id.
		Map<String, Object> read = get("", "draftId", draftId.getUuidValue(), "attributes", "summary", "includeHistory", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("Half written", attribute(read, "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The read answers the draft's own item id, not the draft id.
		assertEquals(draft.getItemId().getUuidValue(), read.get("itemId")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void severalWorkItemsArePostedAtOnce() throws Exception {
		// One JSON object per work item, with identifiers and values as arrays paired by position.
		// %s takes the summary.
		String form = "{\"projectAreaItemId\":\"" + fProjectAreaId + "\",\"attributeIdentifiers\":[\"type\",\"category\",\"summary\"],\"attributeValues\":[\"defect\",\"" + fCategoryId + "\",\"%s\"]}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Each postWorkItemParams is one work item, and all are saved in one call.
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItemN", "postWorkItemParams", String.format(form, "One"), "postWorkItemParams", String.format(form, "Two")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		// The saved work items come back in the order they were posted, so index 1 is "Two".
		List<Map<String, Object>> saved = (List<Map<String, Object>>) report.get("workItems"); //$NON-NLS-1$
		assertEquals("Two", attribute(get((String) saved.get(1).get("itemId"), "attributes", "summary"), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Holds the first item's stateId from before either change below.
		String change = "{\"itemId\":\"" + saved.get(0).get("itemId") + "\",\"stateId\":\"" + saved.get(0).get("stateId") + "\",\"attributeIdentifiers\":[\"summary\"],\"attributeValues\":[\"%s\"]}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// This save moves the first item on, which leaves the stateId in change outdated for the
		// next call.
		call("POST", "workItemN", "postWorkItemParams", String.format(change, "First")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		report = (Map<String, Object>) call("POST", "workItemN", "postWorkItemParams", String.format(change, "Stale")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// problemWorkItems names only the work item whose save failed.
		assertEquals(Collections.singletonList(saved.get(0).get("itemId")), report.get("problemWorkItems")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refusedSaveOfSeveralWorkItemsNamesTheRefusedOne() throws Exception {
		Map<String, Object> first = postNew("Plain"), second = postNew("Signed"); //$NON-NLS-1$ //$NON-NLS-2$
		String change = "{\"itemId\":\"%s\",\"stateId\":\"%s\",\"attributeIdentifiers\":[\"%s\"],\"attributeValues\":[\"%s\"]}"; //$NON-NLS-1$
		// The first change is plain, while the second touches severity.note, which needs a
		// signature.
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItemN", "postWorkItemParams", String.format(change, first.get("itemId"), first.get("stateId"), "summary", "Changed"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"postWorkItemParams", String.format(change, second.get("itemId"), second.get("stateId"), "severity.note", "Changed")); // the seed asks an electronic signature for it //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The batch answers one problem code for the refused item.
		assertEquals("PreconditionFailure", report.get("problemCode")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Collections.singletonList(second.get("itemId")), report.get("problemWorkItems")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(70008, ((List<Map<String, Object>>) report.get("infos")).get(0).get("causeStatusCode")); // an advisor's finding //$NON-NLS-1$ //$NON-NLS-2$
		// The denial stays on the shared host for the rest of the run.
		fHost.denyPermissions("modify/severity.count"); // no other test changes it //$NON-NLS-1$
		report = (Map<String, Object>) call("POST", "workItemN", "postWorkItemParams", String.format(change, first.get("itemId"), first.get("stateId"), "severity.count", "2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals("PermissionDenied", report.get("problemCode")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void subscribersAreAddedAndRemovedByLinkCommands() throws Exception {
		Map<String, Object> posted = postNew("Watched by the creator"); // jdoe, the creator, is subscribed //$NON-NLS-1$
		Map<String, String> contributors = new HashMap<String, String>();
		// Maps contributor names to item ids, which only works while the names are distinct.
		for (Map<String, Object> contributor : (List<Map<String, Object>>) call("GET", "contributors")) //$NON-NLS-1$ //$NON-NLS-2$
			contributors.put((String) contributor.get("name"), (String) contributor.get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$
		// A link command names its action in cmd and the contributor by item id.
		String command = "{\"cmd\":\"%s\",\"type\":\"subscriber\",\"itemId\":\"%s\"}"; //$NON-NLS-1$
		// Both commands go in one save: one adds the other contributor and one removes the
		// creator, who was subscribed on creation.
		call("POST", "workItem2", "itemId", (String) posted.get("itemId"), "stateId", (String) posted.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"updateLinks", String.format(command, "addLink", contributors.get("John Roe")), "updateLinks", String.format(command, "removeLink", contributors.get("Jane Doe"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		List<Map<String, Object>> subscribers = (List<Map<String, Object>>) attribute(get((String) posted.get("itemId"), "attributes", "subscriptions"), "subscriptions", "items"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// After both commands only the added contributor remains subscribed.
		assertEquals(1, subscribers.size());
		assertEquals("John Roe", subscribers.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void stateIdIsGivenForAWorkItemInItsProjectAreasContext() throws Exception {
		Map<String, Object> posted = postNew("Cached"); //$NON-NLS-1$
		// The lookup is by the numeric id, not the item id. String.valueOf accepts the id whether
		// the JSON answers it as a number or a string. With no save since the post, the stateId
		// must equal the posted one.
		assertEquals(posted.get("stateId"), call("GET", "dynaCacheWorkItemStateId", "id", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				String.valueOf(attribute(get((String) posted.get("itemId"), "attributes", "id"), "id", "id")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void workItemWithoutDeliverableOfTheLinkTypeHasNoConfiguration() throws Exception {
		// A related work item link has no deliverable, so there is no configuration.
		Map<String, Object> link = (Map<String, Object>) call("GET", "configurationUriForWorkItemByLinkType", "projectAreaItemId", fProjectAreaId, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"itemHandle", (String) postNew("No release").get("itemId"), "linkTypeId", "com.ibm.team.workitem.linktype.relatedworkitem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The url key is answered with a null value rather than left out.
		assertTrue(link.containsKey("url")); //$NON-NLS-1$
		assertNull(link.get("url")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickersOfALinkTypeAreReadFromTheProjectAreasServiceDocument() throws Exception {
		String linkType = "com.ibm.team.workitem.linktype.relatedChangeManagement"; //$NON-NLS-1$
		// The picker comes from the project area's service document, and its url carries the
		// project area id.
		Map<String, Object> picker = (Map<String, Object>) call("GET", "pickerDescription", "projectAreaItemId", fProjectAreaId, "workItemLinkTypeId", linkType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("Select Change Request", picker.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue((String) picker.get("url"), ((String) picker.get("url")).contains("projectAreaId=" + fProjectAreaId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<Map<String, Object>> dialogs = (List<Map<String, Object>>) call("GET", "dialogDescriptions", "projectAreaItemId", fProjectAreaId, "workItemLinkTypeId", linkType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The creation dialog is listed last.
		assertEquals("CREATION", dialogs.get(dialogs.size() - 1).get("pickerType")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// This link type offers no dialogs, and asking for them is refused with 400.
			call("GET", "dialogDescriptions", "projectAreaItemId", fProjectAreaId, "workItemLinkTypeId", "com.ibm.team.workitem.linktype.relatedworkitem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			fail();
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("400 ")); //$NON-NLS-1$
		}
	}

	@Test
	public void timeRemainingIsAnsweredFromTheProjectConfiguration() throws Exception {
		// The answer is the string "false", not a JSON boolean.
		assertEquals("false", call("GET", "usesTimeRemaining", "projectAreaItemId", fProjectAreaId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void splitWithoutTimeSpentIsRefusedWithAReport() throws Exception {
		Map<String, Object> posted = postNew("Too big"); //$NON-NLS-1$
		// A blank newOwnerId still reaches the time check, which refuses the split before anything
		// is saved.
		Map<String, Object> report = (Map<String, Object>) call("POST", "splitWorkItem", "itemId", (String) posted.get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"stateId", (String) posted.get("stateId"), "newOwnerId", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A refused split answers severity 4 and no work item.
		assertEquals(4, report.get("severity")); //$NON-NLS-1$
		assertNull(report.get("workItem")); //$NON-NLS-1$
		assertEquals("The time spent must be greater than zero.", ((List<Map<String, Object>>) report.get("infos")).get(0).get("description")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A related artifact removed and added again with another label in one save keeps the new label. */
	@Test
	@SuppressWarnings("unchecked")
	public void relatedArtifactRemovedAndAddedWithAnotherLabelIsRelabelled() throws Exception {
		Map<String, Object> posted = postNew("Relabelled"); //$NON-NLS-1$
		// An artifact link to the target end. %s takes the command and then the label stored as
		// its comment.
		String link = "{\"cmd\":\"%s\",\"type\":\"com.ibm.team.workitem.linktype.relatedartifact\",\"end\":\"target\",\"uri\":\"http://example.com/a\",\"comment\":\"%s\"}"; //$NON-NLS-1$
		// Keeps the saved work item so that the next save sends its current stateId.
		posted = (Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "itemId", (String) posted.get("itemId"), "stateId", (String) posted.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"updateLinks", String.format(link, "addLink", "Old label"))).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Removal and re-adding go in one save. The removal matches the link by its uri, with an
		// empty label.
		call("POST", "workItem2", "itemId", (String) posted.get("itemId"), "stateId", (String) posted.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"updateLinks", String.format(link, "removeLink", ""), "updateLinks", String.format(link, "addLink", "New label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String links = get((String) posted.get("itemId")).get("linkTypes").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		// Matches against Map.toString, so the check relies on its "key=value" rendering.
		assertTrue(links, links.contains("comment=New label") && !links.contains("Old label")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void splitMovesTheTimeSpentToANewResolvedWorkItem() throws Exception {
		Map<String, Object> posted = postNew("Split me"); //$NON-NLS-1$
		String itemId = (String) posted.get("itemId"); //$NON-NLS-1$
		// Time spent is recorded first, because a split without it is refused. The reassignment
		// keeps the stateId current.
		posted = (Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "itemId", itemId, "stateId", (String) posted.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"attributeIdentifiers", "timeSpent", "attributeValues", "3600000")).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		Map<String, Object> report = (Map<String, Object>) call("POST", "splitWorkItem", "itemId", itemId, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"stateId", (String) posted.get("stateId"), "newOwnerId", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		// The split leaves the original with no time spent. String.valueOf accepts a number or a
		// string.
		assertEquals("0", String.valueOf(attribute(get(itemId, "attributes", "timeSpent"), "timeSpent", "id"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// the new work item, which the original lists as its copy, is resolved by the signed-in user
		for (Map<String, Object> linkType : (List<Map<String, Object>>) get(itemId).get("linkTypes")) //$NON-NLS-1$
			if ("copies".equals(linkType.get("endpointId"))) { //$NON-NLS-1$ //$NON-NLS-2$
				Map<String, Object> done = get((String) ((List<Map<String, Object>>) linkType.get("linkDTOs")).get(0).get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$
				assertEquals("simple.state.resolved", attribute(done, "state", "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The resolver is the signed-in user, shown by name.
				assertEquals("Jane Doe", attribute(done, "resolver", "label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return;
			}
		fail("no copy"); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void copyToAnotherProjectAreaIsANewWorkItemThere() throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		// The target is made under the first process area known to the process service.
		IProjectArea target = (IProjectArea) fHost.addProjectArea("Copy Target", process.findProcessAreas(null, null, null)[0]); //$NON-NLS-1$
		// Uninitialized project areas are not listed (see onlyInitializedProjectAreasAreListed),
		// so the target is initialized before use.
		fHost.initializeProjectArea(target);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Gives the target a "General" subcategory under its first category before anything is
		// moved there.
		server.saveCategory(((WorkItemCommon) server.getAuditableServer().getPeer(IWorkItemCommon.class)).createSubcategory(server.findCategories(target, ICategory.FULL_PROFILE, null).get(0), "General", null), null); //$NON-NLS-1$
		Map<String, Object> posted = postNew("Copy me"); //$NON-NLS-1$
		// Moving to another project area answers a new work item there, with its own item id.
		Map<String, Object> report = (Map<String, Object>) call("POST", "moveWorkItem", "itemId", (String) posted.get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"stateId", (String) posted.get("stateId"), "projectAreaItemId", target.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		Map<String, Object> copy = (Map<String, Object>) report.get("workItem"); //$NON-NLS-1$
		assertTrue(!posted.get("itemId").equals(copy.get("itemId"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(target.getItemId().getUuidValue(), attribute(copy, "projectArea", "id")); //$NON-NLS-1$ //$NON-NLS-2$
		// to a project area that is not there, the move answers its failure
		report = (Map<String, Object>) call("POST", "moveWorkItem", "itemId", (String) posted.get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"stateId", (String) posted.get("stateId"), "projectAreaItemId", UUID.generate().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(report.toString(), "Moving the work item failed.", report.get("message")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A contributor who may not remove work items from their project area cannot move one out of it. */
	@Test
	@SuppressWarnings("unchecked")
	public void moveOutOfTheProjectAreaNeedsItsRemovePermission() throws Exception {
		// The target is made under the seeded project area itself.
		IProjectArea target = (IProjectArea) fHost.addProjectArea("Move Target", RestUtils.getProjectArea(fProjectAreaId)); //$NON-NLS-1$
		fHost.initializeProjectArea(target);
		Map<String, Object> posted = postNew("Kept in its area"); //$NON-NLS-1$
		// The denial stays for the rest of the run.
		fHost.denyPermissions("remove"); // no other test moves a work item out of its area //$NON-NLS-1$
		// Sending projectAreaItemId with an existing item id is a move, not a copy.
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "itemId", (String) posted.get("itemId"), "stateId", (String) posted.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"projectAreaItemId", target.getItemId().getUuidValue()); //$NON-NLS-1$
		assertEquals(report.toString(), "You do not have permission to move the work item out of its project area.", ((List<Map<String, Object>>) report.get("infos")).get(0).get("description")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The refused move leaves the work item in its own project area.
		assertEquals(fProjectAreaId, attribute(get((String) posted.get("itemId")), "projectArea", "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void changeToAnOutdatedStateIsReportedAsAConflict() throws Exception {
		Map<String, Object> posted = postNew("Twice changed"); //$NON-NLS-1$
		String itemId = (String) posted.get("itemId"); //$NON-NLS-1$
		// The base state is kept so that the second save below sends it after the first has made
		// it outdated.
		String base = (String) posted.get("stateId"); //$NON-NLS-1$
		call("POST", "workItem2", "itemId", itemId, "stateId", base, "attributeIdentifiers", "summary", "attributeValues", "Changed once"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "itemId", itemId, "stateId", base, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"attributeIdentifiers", "summary", "attributeValues", "Changed twice"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The outdated save is refused with severity 4, and the first change is kept.
		assertEquals(4, report.get("severity")); //$NON-NLS-1$
		assertEquals("Save Conflict", report.get("message")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Changed once", attribute(get(itemId, "attributes", "summary"), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void newWorkItemWithoutTypeIsRejected() throws Exception {
		try {
			// Without a type the new work item is refused with status 400.
			call("POST", "workItem2", "projectAreaItemId", fProjectAreaId, "attributeIdentifiers", "summary", "attributeValues", "No type"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			fail();
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("400 ")); //$NON-NLS-1$
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void attributesOfATypeAreListedByLabel() throws Exception {
		List<Map<String, Object>> attributes = (List<Map<String, Object>>) call("GET", "attributes", "projectAreaItemId", fProjectAreaId, "attributeType", "contributor"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		StringBuilder ids = new StringBuilder();
		for (Map<String, Object> attribute : attributes)
			ids.append(attribute.get("id")).append(' '); //$NON-NLS-1$
		// The ids are in the order of their labels. The exact string includes the trailing space
		// from the join.
		assertEquals("creator modifiedBy owner resolver ", ids.toString()); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void archivedEnumerationLiteralsAreLeftOutOnlyWhenAsked() throws Exception {
		List<Object> all = (List<Object>) call("GET", "enumerationValues", "projectAreaItemId", fProjectAreaId, "enumerationId", "priority"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		List<Object> current = (List<Object>) call("GET", "enumerationValues", "projectAreaItemId", fProjectAreaId, "enumerationId", "priority", "includeArchived", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// With no includeArchived the archived literals are counted too, so the difference of one
		// is the archived literal.
		assertEquals(3, all.size());
		assertEquals(2, current.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void contributorsAreMatchedIgnoringCaseUnlessTheFilterIsQuoted() throws Exception {
		// "j" matches both contributors ignoring case, and they come back sorted by name.
		List<Map<String, Object>> found = (List<Map<String, Object>>) call("GET", "contributors", "nameFilter", "j"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(2, found.size());
		assertEquals("Jane Doe", found.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("John Roe", found.get(1).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		// Contributor item ids start with an underscore.
		assertTrue(found.toString(), ((String) found.get(1).get("itemId")).startsWith("_")); //$NON-NLS-1$ //$NON-NLS-2$
		// A leading quote makes the match case-sensitive, with % as the wildcard. A lowercase "j%"
		// matches no one, and "J% Roe" matches one contributor.
		assertEquals(0, ((List<Object>) call("GET", "contributors", "nameFilter", "\"j%")).size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(1, ((List<Object>) call("GET", "contributors", "nameFilter", "\"J% Roe")).size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// a page from the second match on
		assertEquals("John Roe", ((List<Map<String, Object>>) call("GET", "contributors", "nameFilter", "j", "startIndex", "1", "count", "5")).get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void teamAreasAreListedUnderTheirProjectArea() throws Exception {
		List<Map<String, Object>> areas = (List<Map<String, Object>>) call("GET", "workItemTeamAreas", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The project area comes first, with an empty parentItemId, followed by its one team area.
		assertEquals(2, areas.size());
		assertEquals("", areas.get(0).get("parentItemId")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Example Team", areas.get(1).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(fProjectAreaId, areas.get(1).get("parentItemId")); //$NON-NLS-1$
		List<Map<String, Object>> hierarchy = (List<Map<String, Object>>) call("GET", "processAreaHierarchies", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The team area is the first child of the first root in the hierarchy.
		assertEquals(areas.get(1).get("itemId"), ((List<Map<String, Object>>) hierarchy.get(0).get("children")).get(0).get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		// forcedUserItemIds puts the signed-in user first among the members.
		List<Map<String, Object>> members = (List<Map<String, Object>>) call("GET", "teamMembers", "projectAreaItemId", fProjectAreaId, "forcedUserItemIds", user); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(2, members.size());
		assertEquals(user, members.get(0).get("itemId")); //$NON-NLS-1$
		assertEquals("jdoe@localhost", members.get(0).get("emailAddress")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void onlyInitializedProjectAreasAreListed() throws Exception {
		List<Map<String, Object>> areas = (List<Map<String, Object>>) call("GET", "allProjectAreas", "nameFilter", "example%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(1, areas.size()); // the seeded area, initialized by the start
		assertEquals("Example Project", areas.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		IProjectArea added = (IProjectArea) fHost.addProjectArea("Example Added", projectArea(fHost)); //$NON-NLS-1$
		// The added area matches the filter but stays unlisted until it is initialized.
		assertEquals(1, ((List<Object>) call("GET", "allProjectAreas", "nameFilter", "example%")).size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fHost.initializeProjectArea(added);
		assertEquals(2, ((List<Object>) call("GET", "allProjectAreas", "nameFilter", "example%")).size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void workItemIsReadInTheFirstForm() throws Exception {
		// The first form answers flat fields: the summary as text, and state and category as
		// objects.
		Map<String, Object> read = (Map<String, Object>) call("GET", "workItemDTO", "itemId", (String) postNew("First form").get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("First form", read.get("summary")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Open", ((Map<String, Object>) read.get("state")).get("label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(fCategoryId, ((Map<String, Object>) read.get("category")).get("id")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void workItemIsPostedInTheFirstForm() throws Exception {
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		// The first form takes flat named parameters. The due date is given in milliseconds.
		Map<String, Object> posted = (Map<String, Object>) call("POST", "workItem", "projectAreaItemId", fProjectAreaId, "type", "defect", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"summary", "Old form", "categoryItemId", fCategoryId, "ownerItemId", user, "resolution", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"priority", "priority.literal.high", "severity", "major", "dueDate", "1767225600000"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		Map<String, Object> read = get((String) posted.get("itemId"), "attributes", "summary", "attributes", "owner", "attributes", "dueDate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals("Old form", attribute(read, "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(user, attribute(read, "owner", "id")); //$NON-NLS-1$ //$NON-NLS-2$
		// The second form answers the due date as an ISO-8601 UTC string, and the first form
		// answers the same instant in milliseconds.
		assertEquals("2026-01-01T00:00:00.000Z", attribute(read, "dueDate", "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(1767225600000L, ((Map<String, Object>) call("GET", "workItemDTO", "itemId", (String) posted.get("itemId"))).get("dueDate")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String refused = null; // without a severity, no work item is stored whose severity no read or later save could take
		try {
			// There is no fail() here; whether the call was refused is checked after the catch,
			// through refused.
			call("POST", "workItem", "projectAreaItemId", fProjectAreaId, "type", "defect", "summary", "No severity", "categoryItemId", fCategoryId, "ownerItemId", user, "resolution", "", "priority", "priority.literal.high"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
		} catch (AssertionError e) {
			refused = e.getMessage();
		}
		assertTrue(String.valueOf(refused), refused != null && refused.startsWith("400 ")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void wikiSourceIsRenderedAsEscapedHtml() throws Exception {
		Map<String, Object> wiki = (Map<String, Object>) call("POST", "wikiSource", "wikiSource", "<b>bold</b>\nnext"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Markup in the wiki source is escaped, and a newline becomes <br/>.
		assertEquals("&lt;b&gt;bold&lt;/b&gt;<br/>next", wiki.get("htmlText")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void iterationsOfTheDevelopmentLinesAreOfferedAfterUnassigned() throws Exception {
		List<Map<String, Object>> iterations = (List<Map<String, Object>>) call("GET", "iterations", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// "Unassigned" is always offered first, then each iteration with its path under the
		// development line in arguments.
		assertEquals(2, iterations.size());
		assertEquals("Unassigned", iterations.get(0).get("label")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Release 1", iterations.get(1).get("label")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Main Development/Release 1", iterations.get(1).get("arguments")); // its path //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Boolean.TRUE, iterations.get(1).get("current")); // as the seed marks it //$NON-NLS-1$
	}
}
