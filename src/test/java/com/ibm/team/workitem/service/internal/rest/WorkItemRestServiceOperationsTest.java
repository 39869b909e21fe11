package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and runs the work item REST service's bulk, delete, change
 * check, breakdown, attachment count, mail configuration and cache token methods over HTTP.
 */
public class WorkItemRestServiceOperationsTest extends HostTests {

	private static final String PARENT = "com.ibm.team.workitem.linktype.parentworkitem"; //$NON-NLS-1$

	private static String fProjectAreaId;
	private static String fCategoryId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Every new defect takes the first category of this project area, so the area must have at
		// least one category, or get(0) fails the setup.
		fProjectAreaId = projectArea(fHost).getItemId().getUuidValue();
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fCategoryId = server.findCategories(RestUtils.getProjectArea(fProjectAreaId), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue();
	}

	/** Calls the service's method of the name (GET, or POST with the form) and answers its JSON. */
	private static Object call(String method, String name, String... parameters) throws Exception {
		return WorkItemRestServiceCalls.call(fHost, method, name, parameters);
	}

	/** Posts a change of the work item (or a new defect where base is null) and answers the saved work item. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> post(Map<String, Object> base, String... more) throws Exception {
		// A new work item needs its project area, the defect type and a category. A change needs
		// the item id and the id of the state it is based on, so base must be the map answered by
		// the latest save of that work item.
		String[] start = base == null ? new String[] { "projectAreaItemId", fProjectAreaId, "attributeIdentifiers", "type", "attributeValues", "defect", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"attributeIdentifiers", "category", "attributeValues", fCategoryId } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: new String[] { "itemId", (String) base.get("itemId"), "stateId", (String) base.get("stateId") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The extra parameters follow the start ones, so each attributeIdentifiers value pairs
		// with the attributeValues value in the same position.
		String[] parameters = new String[start.length + more.length];
		System.arraycopy(start, 0, parameters, 0, start.length);
		System.arraycopy(more, 0, parameters, start.length, more.length);
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", parameters); //$NON-NLS-1$ //$NON-NLS-2$
		// Severity 0 means the save went through; the report's text becomes the failure message
		// otherwise.
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		return (Map<String, Object>) report.get("workItem"); //$NON-NLS-1$
	}

	private static Map<String, Object> postNew(String summary) throws Exception {
		return post(null, "attributeIdentifiers", "summary", "attributeValues", summary); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@SuppressWarnings("unchecked")
	private static Object attribute(Map<String, Object> workItem, String attribute, String field) {
		// The attribute must be among those answered, or the lookup fails with a
		// NullPointerException.
		return ((Map<String, Object>) ((Map<String, Object>) workItem.get("attributes")).get(attribute)).get(field); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void earlierStateIsReadByItsStateId() throws Exception {
		Map<String, Object> first = postNew("Before"); //$NON-NLS-1$
		post(first, "attributeIdentifiers", "summary", "attributeValues", "After"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// An "s" value of "itemId;stateId" reads that stored state, and a bare item id reads the
		// current one. The answers come back in the order asked for, and "a" limits the attributes
		// to summary.
		List<Map<String, Object>> read = (List<Map<String, Object>>) call("POST", "getWorkItems", "s", first.get("itemId") + ";" + first.get("stateId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"s", (String) first.get("itemId"), "a", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("Before", attribute(read.get(0), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("After", attribute(read.get(1), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void breakdownFollowsChildLinksDownTheTree() throws Exception {
		Map<String, Object> grandChild = postNew("Grandchild"); //$NON-NLS-1$
		// With "end" set to "source", the named work item becomes a child of the one being saved,
		// as the breakdown assertions below show.
		Map<String, Object> child = post(null, "attributeIdentifiers", "summary", "attributeValues", "Child", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"updateLinks", "{\"cmd\":\"addLink\",\"type\":\"" + PARENT + "\",\"end\":\"source\",\"itemId\":\"" + grandChild.get("itemId") + "\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Map<String, Object> parent = post(null, "attributeIdentifiers", "summary", "attributeValues", "Parent", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"updateLinks", "{\"cmd\":\"addLink\",\"type\":\"" + PARENT + "\",\"end\":\"source\",\"itemId\":\"" + child.get("itemId") + "\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<Map<String, Object>> tree = (List<Map<String, Object>>) call("POST", "getWorkItemBreakdownStructure", "s", (String) parent.get("itemId"), "a", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The first entry of the breakdown is the parent itself; its children hang below it
		// through their link DTOs.
		Map<String, Object> second = child(tree.get(0));
		assertEquals("Child", attribute(second, "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Grandchild", attribute(child(second), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the first form lists the child link too
		Map<String, Object> first = (Map<String, Object>) call("GET", "workItemDTO", "itemId", (String) parent.get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The check searches the text of Map.toString, so it depends on the "key=value" form of
		// that text.
		assertTrue(first.toString(), first.get("linkTypes").toString().contains("itemId=" + child.get("itemId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Removing a blocking link removes that one: the parent link to the same work item stays. */
	@Test
	@SuppressWarnings("unchecked")
	public void removedBlockingLinkLeavesTheParentLinkToTheSameWorkItem() throws Exception {
		// Both links name the same work item at the target end, so that work item is at once the
		// parent and the blocked one. The placeholders take the command and the link type.
		String link = "{\"cmd\":\"%s\",\"type\":\"%s\",\"end\":\"target\",\"itemId\":\"" + postNew("Parent and blocked").get("itemId") + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String blocks = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$
		Map<String, Object> child = post(null, "updateLinks", String.format(link, "addLink", PARENT), "updateLinks", String.format(link, "addLink", blocks)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		post(child, "updateLinks", String.format(link, "removeLink", blocks)); //$NON-NLS-1$ //$NON-NLS-2$
		String links = ((Map<String, Object>) call("GET", "workItemDTO", "itemId", (String) child.get("itemId"))).get("linkTypes").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(links, links.contains(PARENT) && !links.contains(blocks));
	}

	/** Answers the target of the work item's first link to a child. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> child(Map<String, Object> workItem) {
		// Only the first link under the "children" endpoint is answered. Having none fails the
		// test, with the link types as the message.
		for (Map<String, Object> linkType : (List<Map<String, Object>>) workItem.get("linkTypes")) //$NON-NLS-1$
			if ("children".equals(linkType.get("endpointId"))) //$NON-NLS-1$ //$NON-NLS-2$
				return (Map<String, Object>) ((List<Map<String, Object>>) linkType.get("linkDTOs")).get(0).get("target"); //$NON-NLS-1$ //$NON-NLS-2$
		// Reached only when no link type has the "children" endpoint.
		throw new AssertionError(workItem.get("linkTypes")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void timeSheetEntriesAreSavedWithTheWorkItemAndOneWithoutTimeSpentIsRefused() throws Exception {
		// The three placeholders are the time code id, the single day digit, and an optional
		// "timeSpent" fragment that carries its own trailing comma; passing "" for the last one
		// leaves the entry without a time spent. Since the day is written as "0%s", only the
		// digits 1 to 9 fit.
		String entry = "{\"cmd\":\"addLink\",\"type\":\"com.ibm.team.workitem.linktype.timeSheetEntry\",\"end\":\"target\",\"item\":{\"timeCodeId\":\"%s\",\"startDate\":\"2024-03-0%sT09:00:00.000Z\",%s\"workType\":\"coding\"}}"; //$NON-NLS-1$
		Map<String, Object> workItem = post(null, "updateLinks", String.format(entry, "dev", "4", "\"timeSpent\":3600000,"), "updateLinks", String.format(entry, "test", "5", "\"timeSpent\":7200000,")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		StringBuilder entries = new StringBuilder();
		// Without an "a" parameter the answer carries the link types, including the work time
		// entries.
		for (Map<String, Object> linkType : (List<Map<String, Object>>) ((List<Map<String, Object>>) call("POST", "getWorkItems", "s", (String) workItem.get("itemId"))).get(0).get("linkTypes")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			if ("workTime".equals(linkType.get("endpointId"))) //$NON-NLS-1$ //$NON-NLS-2$
				for (Map<String, Object> link : (List<Map<String, Object>>) linkType.get("linkDTOs")) { //$NON-NLS-1$
					Map<String, Object> target = (Map<String, Object>) link.get("target"); //$NON-NLS-1$
					entries.append(target.get("timeCodeId")).append(' ').append(target.get("timeSpent")).append(' ').append(target.get("startDate")).append(';'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
		// Start dates come back as epoch milliseconds: the two values differ by 86400000, one day,
		// matching day digits 4 and 5. The time spent is in milliseconds too, so 3600000 is one
		// hour and 7200000 is two. The entries are expected in the order they were saved.
		assertEquals("dev 3600000 1709542800000;test 7200000 1709629200000;", entries.toString()); //$NON-NLS-1$
		Map<String, Object> refused = (Map<String, Object>) call("POST", "workItem2", "itemId", (String) workItem.get("itemId"), "stateId", (String) workItem.get("stateId"), "updateLinks", String.format(entry, "dev", "6", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		// Severity 4 marks a refused save, against 0 for a saved one in post.
		assertEquals(4, refused.get("severity")); //$NON-NLS-1$
		assertTrue(refused.toString(), refused.toString().contains("time spent is not a valid duration")); //$NON-NLS-1$
	}

	/** An approval created with its approvers is saved with them and read back; its state is approved once its approver approves. */
	@Test
	@SuppressWarnings("unchecked")
	public void approvalIsCreatedWithItsApprovers() throws Exception {
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		Map<String, Object> workItem = post(null, "updateApprovals", "{\"cmd\":\"createApproval\",\"param\":{\"type\":\"review\",\"name\":\"Review it\",\"approvers\":[{\"user\":\"" + user + "\"}]}}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<Map<String, Object>> approvals = (List<Map<String, Object>>) ((List<Map<String, Object>>) call("POST", "getWorkItems", "s", (String) workItem.get("itemId"))).get(0).get("approvals"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(approvals.toString(), 1, approvals.size());
		assertEquals("Review it", approvals.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(user, ((Map<String, Object>) ((List<Map<String, Object>>) approvals.get(0).get("approvals")).get(0).get("approver")).get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("pending", approvals.get(0).get("cumulativeState")); //$NON-NLS-1$ //$NON-NLS-2$
		// the save answers the approvals that it changed
		approvals = (List<Map<String, Object>>) post(workItem, "updateApprovals", "{\"id\":" + approvals.get(0).get("id") + ",\"cmd\":\"updateApprover\",\"param\":{\"user\":\"" + user + "\",\"state\":\"approved\"}}").get("approvals"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(approvals.toString(), 1, approvals.size());
		assertEquals("approved", approvals.get(0).get("cumulativeState")); //$NON-NLS-1$ //$NON-NLS-2$
		approvals = (List<Map<String, Object>>) ((List<Map<String, Object>>) call("POST", "getWorkItems", "s", (String) workItem.get("itemId"))).get(0).get("approvals"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("approved", approvals.get(0).get("cumulativeState")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The history shows an approval added, its approver's later approval (each state keeps its own approvals), and its removal. */
	@Test
	@SuppressWarnings("unchecked")
	public void approvalAddedAndApprovedIsShownInTheHistory() throws Exception {
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		Map<String, Object> workItem = post(postNew("Approved later"), "updateApprovals", "{\"cmd\":\"createApproval\",\"param\":{\"type\":\"review\",\"name\":\"Look\",\"approvers\":[{\"user\":\"" + user + "\"}]}}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The first approval on a work item is numbered 1, and the next commands address it by
		// that number.
		workItem = post(workItem, "updateApprovals", "{\"id\":1,\"cmd\":\"updateApprover\",\"param\":{\"user\":\"" + user + "\",\"state\":\"approved\"}}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// an approval removed and another created in one save: the new one has a number of its own
		post(workItem, "updateApprovals", "{\"id\":1,\"cmd\":\"removeApproval\"}", "updateApprovals", "{\"cmd\":\"createApproval\",\"param\":{\"type\":\"verification\",\"name\":\"Check\"}}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<Map<String, Object>> changes = (List<Map<String, Object>>) ((Map<String, Object>) call("GET", "workItemDTO2", "itemId", (String) workItem.get("itemId"))).get("changes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Four entries: the creation, the added approval, the approver's change from pending to
		// approved, and the removal together with the addition.
		assertEquals(4, changes.size());
		assertTrue(changes.get(3).toString(), changes.get(3).get("content").toString().contains("Removed:<br>&nbsp;&nbsp;&nbsp;&nbsp;review \"Look\"<br>Added:<br>&nbsp;&nbsp;&nbsp;&nbsp;verification \"Check\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(changes.get(1).toString(), changes.get(1).get("content").toString().contains("Added:<br>&nbsp;&nbsp;&nbsp;&nbsp;review \"Look\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(changes.get(2).toString(), changes.get(2).get("content").toString().contains("Jane Doe: pending&nbsp;&nbsp;&rarr;&nbsp;&nbsp;approved")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Removing an approver, and then the approval, over REST removes them from the work item. */
	@Test
	@SuppressWarnings("unchecked")
	public void removedApproverAndApprovalAreGone() throws Exception {
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		Map<String, Object> workItem = post(null, "updateApprovals", "{\"cmd\":\"createApproval\",\"param\":{\"type\":\"review\",\"name\":\"Gone\",\"approvers\":[{\"user\":\"" + user + "\"}]}}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem = post(workItem, "updateApprovals", "{\"id\":1,\"cmd\":\"removeApprover\",\"param\":{\"user\":\"" + user + "\"}}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<Map<String, Object>> approvals = (List<Map<String, Object>>) ((List<Map<String, Object>>) call("POST", "getWorkItems", "s", (String) workItem.get("itemId"))).get(0).get("approvals"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Removing the last approver leaves the approval in place with an empty approver list;
		// only removeApproval drops the approval itself.
		assertEquals(0, ((List<Object>) approvals.get(0).get("approvals")).size()); //$NON-NLS-1$
		post(workItem, "updateApprovals", "{\"id\":1,\"cmd\":\"removeApproval\"}"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, ((List<Object>) ((List<Map<String, Object>>) call("POST", "getWorkItems", "s", (String) workItem.get("itemId"))).get(0).get("approvals")).size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bulkChangeRunsTheActionOnEachWorkItemAndSkipsUnknownOnes() throws Exception {
		String first = (String) postNew("Bulk one").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		String second = (String) postNew("Bulk two").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		// The generated UUID matches no work item. It sits between the two known ids to show that
		// it is skipped and that the reports keep the order of the known ones.
		List<Map<String, Object>> reports = (List<Map<String, Object>>) call("POST", "bulkChangeWorkItems", "itemIds", first, "itemIds", UUID.generate().getUuidValue(), "itemIds", second, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"attributeIdentifiers", "action", "attributeValues", "simple.action.resolve", "attributeIdentifiers", "summary", "attributeValues", "Bulk done"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// One report per known work item, with none for the unknown id.
		assertEquals(2, reports.size());
		assertEquals("Bulk done", attribute((Map<String, Object>) reports.get(1).get("workItem"), "summary", "content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<Map<String, Object>> read = (List<Map<String, Object>>) call("POST", "getWorkItems", "s", first, "s", second, "a", "state"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("simple.state.resolved", attribute(read.get(0), "state", "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("simple.state.resolved", attribute(read.get(1), "state", "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deleteReportsOncePerGivenIdAndTheWorkItemIsGone() throws Exception {
		String itemId = (String) postNew("Delete me").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		// The empty id gets no report, so only one comes back.
		List<Map<String, Object>> reports = (List<Map<String, Object>>) call("POST", "deleteWorkItems", "workItemIds", itemId, "workItemIds", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(1, reports.size());
		assertEquals(0, reports.get(0).get("severity")); //$NON-NLS-1$
		// A deleted work item is still answered by getWorkItems, but without a state id.
		assertNull(((List<Map<String, Object>>) call("POST", "getWorkItems", "s", itemId)).get(0).get("stateId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// With no ids at all the answer is an empty list rather than an error.
		assertEquals(0, ((List<Object>) call("POST", "deleteWorkItems")).size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void changeIsSeenInTheStateAndInTheLinks() throws Exception {
		Map<String, Object> child = postNew("Watched"); //$NON-NLS-1$
		String itemId = (String) child.get("itemId"); //$NON-NLS-1$
		String stateId = (String) child.get("stateId"); //$NON-NLS-1$
		// The current state with no link ids to compare counts as unchanged.
		assertEquals(Boolean.FALSE, call("GET", "hasWorkItemChanged", "itemId", itemId, "stateId", stateId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String parent = (String) post(null, "updateLinks", "{\"cmd\":\"addLink\",\"type\":\"" + PARENT + "\",\"end\":\"source\",\"itemId\":\"" + itemId + "\"}").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The named parent is the work item's real parent, so nothing has changed.
		assertEquals(Boolean.FALSE, call("GET", "hasWorkItemChanged", "itemId", itemId, "stateId", stateId, "targetLinkItemIds", parent, "targetLinkTypes", PARENT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// The work item's own id is not its parent, so the links differ and the change check
		// answers true.
		assertEquals(Boolean.TRUE, call("GET", "hasWorkItemChanged", "itemId", itemId, "stateId", stateId, "targetLinkItemIds", itemId, "targetLinkTypes", PARENT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		post(child, "attributeIdentifiers", "summary", "attributeValues", "Watched twice"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// After a save, the earlier state id no longer matches the current one.
		assertEquals(Boolean.TRUE, call("GET", "hasWorkItemChanged", "itemId", itemId, "stateId", stateId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** Uploads a file through the attachment service and answers the new attachment's id. */
	private static String upload(String name) throws Exception {
		// The query asks for multiple uploads within the project area, and the Accept header makes
		// the service answer JSON, which is searched for the uuid below.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.rest.IAttachmentRestService/?multiple=true&projectId=" + fProjectAreaId).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ"); //$NON-NLS-1$ //$NON-NLS-2$
		c.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = c.getOutputStream()) {
			// The boundary must match the one in the Content-Type header, and the closing
			// "--XyZ--" ends the body. The file holds the word "text".
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\ntext\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try (InputStream in = c.getInputStream()) {
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// 8 is the length of "uuid":" including the quotes, so start points at the first
			// character of the id.
			int start = answer.indexOf("\"uuid\":\"") + 8; //$NON-NLS-1$
			return answer.substring(start, answer.indexOf('"', start));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void attachmentsLinkedAtCreationAreCounted() throws Exception {
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		// This older method takes flat named parameters. An addAttachment value is either
		// "name\id" (the backslash written doubled in Java) or a bare id, and both forms are
		// counted.
		String itemId = (String) ((Map<String, Object>) call("POST", "workItem", "projectAreaItemId", fProjectAreaId, "type", "defect", "summary", "Attached", "resolution", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				"priority", "priority.literal.high", "severity", "major", "categoryItemId", fCategoryId, "ownerItemId", user, "addAttachment", "a.txt\\" + upload("a.txt"), "addAttachment", upload("b.txt"))).get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals(2, call("GET", "attachmentsCount", "workItemId", itemId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mailConfigurationIsTheDefaultUntilTheContributorSavesOne() throws Exception {
		String user = ((IAuditableServer) fHost.getService(IAuditableServer.class.getName())).getUser().getItemId().getUuidValue();
		// The value comes back as the string "true", even though the saved configuration below
		// writes a JSON boolean.
		assertEquals("true", receiveMails((Map<String, Object>) call("GET", "contributorMailConfigDTO", "uuid", user))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		call("POST", "contributorMailConfig", "uuid", user, "configuration", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"{\"children\":[{\"id\":\"global\",\"children\":[{\"id\":\"workitems\",\"children\":[{\"id\":\"receiveMails\",\"value\":false}]}]}]}"); //$NON-NLS-1$
		assertEquals("false", receiveMails((Map<String, Object>) call("GET", "contributorMailConfigDTO", "uuid", user))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The value of configuration/global/workitems/receiveMails in the mail configuration. */
	@SuppressWarnings("unchecked")
	private static Object receiveMails(Map<String, Object> mailConfig) {
		Map<String, Object> node = (Map<String, Object>) mailConfig.get("configuration"); //$NON-NLS-1$
		// Each id moves one level down when a child carries it. When none does, the node stays
		// where it is and the next id is looked for at that same level.
		for (String id : new String[] { "global", "workitems", "receiveMails" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (Map<String, Object> child : (List<Map<String, Object>>) node.get("children")) //$NON-NLS-1$
				if (id.equals(child.get("id"))) //$NON-NLS-1$
					node = child;
		return node.get("value"); //$NON-NLS-1$
	}

	@Test
	public void cacheTokenIsKeptPerProcessAreaAndNoneWithoutOne() throws Exception {
		Object token = call("GET", "dynaCacheToken", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A process area's token starts with an underscore.
		assertTrue(String.valueOf(token), String.valueOf(token).startsWith("_")); //$NON-NLS-1$
		call("POST", "dynaCacheInvalidateEntries", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Invalidating the entries keeps the token, so it is compared to the one read before.
		assertEquals(token, call("GET", "dynaCacheToken", "projectAreaItemId", fProjectAreaId)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Without a project area there is no token.
		assertNull(call("GET", "dynaCacheToken")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
