package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.HostItem;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and reads the values, categories, releases, timelines and
 * link types of the project area over HTTP through the work item REST service.
 */
public class WorkItemRestServiceValuesTest extends HostTests {

	private static String fProjectAreaId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Every call sends this id, so it must be set before any test runs.
		fProjectAreaId = HostTests.projectArea(fHost).getItemId().getUuidValue();
	}

	/** Calls the service's method of the name (GET, or POST with the form) in the project area and answers its JSON. */
	private static Object call(String method, String name, String... parameters) throws Exception {
		// The project area id pair always comes first, and the caller's name/value pairs follow
		// unchanged; e.g. call("GET", "values", "typeId", "defect") sends the four strings
		// projectAreaItemId, id, typeId, defect.
		String[] all = new String[parameters.length + 2];
		all[0] = "projectAreaItemId"; //$NON-NLS-1$
		all[1] = fProjectAreaId;
		System.arraycopy(parameters, 0, all, 2, parameters.length);
		return WorkItemRestServiceCalls.call(fHost, method, name, all);
	}

	/** Asserts that the call is refused with 400 and the message. */
	private static void assertRefused(String message, String method, String name, String... parameters) throws Exception {
		try {
			call(method, name, parameters);
			fail();
		} catch (AssertionError e) {
			// A refusal reaches here as an AssertionError whose message starts with the status
			// code, so both the 400 and the service's message text are checked.
			assertTrue(e.getMessage(), e.getMessage().startsWith("400 ") && e.getMessage().contains(message)); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> category(String categoryId) throws Exception {
		// The list is fetched again on each lookup, so it shows the latest save. It answers null
		// when no category has the id, which the last assert of the team area test relies on.
		for (Map<String, Object> category : (List<Map<String, Object>>) call("GET", "workItemCategories")) //$NON-NLS-1$ //$NON-NLS-2$
			if (categoryId.equals(category.get("categoryId"))) //$NON-NLS-1$
				return category;
		return null;
	}

	/** The OSLC 2.0 JSON document at the URI; any other status than 200 fails. */
	private static String oslc(String uri) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(uri).openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// The status is asserted before reading, so an error status fails with the URI instead of
		// an exception from the input stream.
		assertEquals(uri, 200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String labels(Object items) {
		StringBuilder labels = new StringBuilder();
		for (Object item : (List<?>) items)
			labels.append(((Map<?, ?>) item).get("label")).append(' '); //$NON-NLS-1$
		// The labels are joined by spaces in the service's order, so the asserts check the order
		// as well; a missing label shows as "null".
		return labels.toString().trim();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queryableValuesOfAnAttributePathAreItsLeafAttributesValues() throws Exception {
		Map<String, Object> values = (Map<String, Object>) call("GET", "allQueryableValues", "attributeId", "workItem/priority"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The attribute path is answered by its leaf attribute's name.
		assertEquals("priority", values.get("attributeName")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("High Low", labels(values.get("uiItems"))); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the project area id is sent, so the missing attributeId is refused.
		assertRefused("requires setting 'projectAreaItemId' and 'attributeId'", "GET", "allQueryableValues"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The asked attributes' values; archived ones (marked so) unless includeArchived is false. */
	@Test
	@SuppressWarnings("unchecked")
	public void allValuesOfANewWorkItemAreGivenForTheAskedAttributes() throws Exception {
		// The GET and POST forms of the service must answer the same values.
		for (String[] form : new String[][] { { "GET", "allValues" }, { "POST", "getAllValues" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			List<Map<String, Object>> sets = (List<Map<String, Object>>) call(form[0], form[1], "newWorkItem", "true", "typeId", "defect", "ids", "priority", "includeArchived", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			assertEquals(1, sets.size());
			assertEquals("High Low", labels(sets.get(0).get("uiItems"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Without includeArchived the archived literal Old is offered too, and marked as archived.
		List<Map<String, Object>> all = (List<Map<String, Object>>) call("GET", "allValues", "newWorkItem", "true", "typeId", "defect", "ids", "priority"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals("High Low Old", labels(all.get(0).get("uiItems"))); //$NON-NLS-1$ //$NON-NLS-2$
		// The isArchived flags come in the same order as the labels High, Low, Old.
		assertEquals("[false, false, true]", ((List<Map<String, Object>>) all.get(0).get("uiItems")).stream().map(item -> item.get("isArchived")).collect(Collectors.toList()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** An attribute of a list of an enumeration that a process change adds offers the enumeration's literals. */
	@Test
	public void anEnumerationListAttributeAddedToTheProcessOffersItsEnumerationsLiterals() throws Exception {
		HostTests.addAttribute(fHost, "priorities", "Priorities", "priorityList", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("High Low Old", labels(call("GET", "values", "typeId", "defect", "attributeName", "priorities"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/** A list of categories that a process change adds offers the query editor the categories, as the category attribute does. */
	@Test
	@SuppressWarnings("unchecked")
	public void aCategoryListAttributeAddedToTheProcessOffersTheCategories() throws Exception {
		HostTests.addAttribute(fHost, "areas", "Areas", "categoryList", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String> ids = new ArrayList<String>();
		for (String attribute : new String[] { "category", "areas" }) //$NON-NLS-1$ //$NON-NLS-2$
			ids.add(((List<Map<String, Object>>) ((Map<String, Object>) call("GET", "allQueryableValues", "attributeId", attribute)).get("uiItems")).stream().map(item -> (String) item.get("id")).sorted().collect(Collectors.toList()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The ids are sorted before comparing, so only the set of categories must agree, not their
		// order.
		assertEquals(ids.get(0), ids.get(1));
	}

	/** A string list set over REST keeps its strings apart, and its change shows in the history. */
	@Test
	@SuppressWarnings("unchecked")
	public void aStringListsChangeShowsInTheHistory() throws Exception {
		HostTests.addAttribute(fHost, "platforms", "Platforms", "stringList", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, Object> workItem = (Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", "attributeIdentifiers", "category", "attributeValues", (String) category("/General/").get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				"attributeIdentifiers", "platforms", "attributeValues", "[\"win\",\"linux\"]")).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The update carries the state id that the creation answered, together with the new list.
		call("POST", "workItem2", "itemId", (String) workItem.get("itemId"), "stateId", (String) workItem.get("stateId"), "attributeIdentifiers", "platforms", "attributeValues", "[\"win\",\"mac\"]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		List<Map<String, Object>> changes = (List<Map<String, Object>>) ((Map<String, Object>) call("GET", "workItemDTO2", "itemId", (String) workItem.get("itemId"))).get("changes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The first change is the creation, so the update is the second. (?s) lets the dots cross
		// the line breaks of the change content.
		assertTrue(changes.toString(), changes.size() == 2 && changes.get(1).get("content").toString().matches("(?s).*Platforms.*Removed:.*linux.*Added:.*mac.*")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An item attribute set over REST to an item's id holds that item, and is answered with its name. */
	@Test
	@SuppressWarnings("unchecked")
	public void anItemAttributeHoldsTheItemOfTheIdGiven() throws Exception {
		HostTests.addAttribute(fHost, "about", "About", "item", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String general = (String) category("/General/").get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> workItem = (Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", "attributeIdentifiers", "category", "attributeValues", general, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"attributeIdentifiers", "about", "attributeValues", general)).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The attribute was given the General category's item id and is answered with the
		// category's name as its label.
		assertEquals("General", ((Map<String, Map<String, Object>>) workItem.get("attributes")).get("about").get("label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A uuid attribute set over REST to the project area's id holds that id, and is answered with the project area's name. */
	@Test
	@SuppressWarnings("unchecked")
	public void aUuidAttributeHoldsTheIdGiven() throws Exception {
		HostTests.addAttribute(fHost, "context", "Context", "uuid", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, Object> workItem = (Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", "attributeIdentifiers", "category", "attributeValues", (String) category("/General/").get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				"attributeIdentifiers", "context", "attributeValues", fProjectAreaId)).get("workItem"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Map<String, Object> context = ((Map<String, Map<String, Object>>) workItem.get("attributes")).get("context"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(fProjectAreaId + " Example Project", context.get("id") + " " + context.get("label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Attributes that a work item was given no value of hold the type's no value, in both editor readings of the work item:
	 * a tags attribute no tags, as the built-in tags, and a contributor attribute the unassigned contributor, as the owner of a new work item.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void unsetTagsAndContributorAttributesHoldNoTagsAndTheUnassignedContributor() throws Exception {
		HostTests.addAttribute(fHost, "labels", "Labels", "tags", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HostTests.addAttribute(fHost, "reviewer", "Reviewer", "contributor", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String itemId = (String) ((Map<String, Object>) ((Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", "attributeIdentifiers", "category", "attributeValues", (String) category("/General/").get("itemId"))).get("workItem")).get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		Map<String, Map<String, Object>> attributes = (Map<String, Map<String, Object>>) ((Map<String, Object>) call("GET", "workItemDTO2", "itemId", itemId)).get("attributes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// In the newer reading an unset attribute must equal the built-in attribute of the same
		// type.
		assertEquals(attributes.get("tags"), attributes.get("labels")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(attributes.get("owner"), attributes.get("reviewer")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Map<String, Object>> older = (Map<String, Map<String, Object>>) ((Map<String, Object>) call("GET", "workItemDTO", "itemId", itemId)).get("attributes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The older reading answers an unset tags attribute with an empty label, and an unset
		// contributor with isNullValue set.
		assertEquals("", older.get("labels").get("label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Boolean.TRUE, older.get("reviewer").get("isNullValue")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Tags offer the tags that the project area's work items carry, each once. */
	@Test
	public void tagsOfferTheTagsOfTheWorkItems() throws Exception {
		// Two work items share the tag ui. The offered tags hold it once and come out as "network
		// ui", not in the order they were given.
		for (String tags : new String[] { "ui, network", "ui" }) //$NON-NLS-1$ //$NON-NLS-2$
			call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", "attributeIdentifiers", "category", "attributeValues", (String) category("/General/").get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
					"attributeIdentifiers", "summary", "attributeValues", "Tagged", "attributeIdentifiers", "tags", "attributeValues", tags); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("network ui", labels(call("GET", "values", "typeId", "defect", "attributeName", "tags"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	@Test
	public void categoriesAreCreatedUnderTheirParentAndUpdatedInPlace() throws Exception {
		// With no itemId a category is created, placed under the parent its categoryId path names.
		call("POST", "workItemCategories", "categories", "[{\"name\":\"UI\",\"categoryId\":\"/General/UI/\",\"description\":\"Screens\",\"isReadAccessEnabled\":\"true\"}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Map<String, Object> created = category("/General/UI/"); //$NON-NLS-1$
		assertEquals("Screens", created.get("description")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Boolean.TRUE, created.get("isReadAccessEnabled")); //$NON-NLS-1$
		// The itemId makes this an update. The new categoryId moves the category, and the string
		// flags are answered as booleans.
		call("POST", "workItemCategories", "categories", "[{\"itemId\":\"" + created.get("itemId") + "\",\"name\":\"Views\",\"categoryId\":\"/General/Views/\",\"isArchived\":\"true\",\"isDefault\":\"true\"}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		Map<String, Object> updated = category("/General/Views/"); //$NON-NLS-1$
		assertEquals(created.get("itemId"), updated.get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Views", updated.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Boolean.TRUE, updated.get("isDefault")); //$NON-NLS-1$
		assertEquals(Boolean.TRUE, updated.get("isArchived")); //$NON-NLS-1$
		List<String> events = new ArrayList<String>(); // the change events of its two saves, the second naming the state it follows
		// Only the store's change events in the category feed whose item is this category are
		// collected, so events of other categories and saves don't count.
		for (Object event : ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(item -> item instanceof IChangeEvent && "com.ibm.team.workitem.feed.categoryChange".equals(((IChangeEvent) item).getCategory()) && ((IChangeEvent) item).getItem().getItemId().getUuidValue().equals(created.get("itemId")))) //$NON-NLS-1$ //$NON-NLS-2$
			events.add(((IChangeEvent) event).getTitle() + ' ' + (((IChangeEvent) event).getStringExtension("predecessor_state_id") != null)); //$NON-NLS-1$
		// The creation comes first without a predecessor and the update second with one, so the
		// order of the list matters.
		assertEquals(Arrays.asList("New category: UI false", "Views true"), events); //$NON-NLS-1$ //$NON-NLS-2$
		// A name of only blanks counts as missing.
		assertRefused("The category name is missing.", "POST", "workItemCategories", "categories", "[{\"name\":\" \",\"categoryId\":\"/General/X/\"}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("Unassigned", category("/").get("name")); // the root category is the unassigned one //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The category editor's save associates the project area's team areas; an unknown one fails and nothing is stored. */
	@Test
	@SuppressWarnings("unchecked")
	public void categoriesAreAssociatedWithTheProjectAreasTeamAreas() throws Exception {
		String teamArea = (String) ((List<Map<String, Object>>) call("GET", "workItemTeamAreas")).get(1).get("itemId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// This is an open JSON prefix that ends at the associatedTeamAreas key. Each use appends
		// the array and closes the object and the list.
		String general = "{\"itemId\":\"" + category("/General/").get("itemId") + "\",\"name\":\"General\",\"categoryId\":\"/General/\",\"associatedTeamAreas\":"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Both categories are saved in one call: the existing one by its itemId and a new one
		// under it.
		call("POST", "workItemCategories", "categories", "[" + general + "[\"" + teamArea + "\"],\"defaultTeamArea\":\"" + teamArea + "\"},{\"name\":\"Teamed\",\"categoryId\":\"/General/Teamed/\",\"associatedTeamAreas\":[\"" + teamArea + "\"]}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		assertEquals(teamArea, category("/General/").get("defaultTeamArea")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of(teamArea), category("/General/").get("associatedTeamAreas")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of(teamArea), category("/General/Teamed/").get("associatedTeamAreas")); //$NON-NLS-1$ //$NON-NLS-2$
		// a work item filed against the category is the team area's
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"attributeIdentifiers", "category", "attributeValues", (String) category("/General/").get("itemId"), "attributeIdentifiers", "summary", "attributeValues", "Team owned"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		// The OSLC resource is addressed by the work item's id attribute, not by its itemId.
		Object id = ((Map<String, Map<String, Map<String, Object>>>) report.get("workItem")).get("attributes").get("id").get("id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		java.net.HttpURLConnection oslc = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.oslc.IOSLCService/resources/" + id).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		oslc.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		oslc.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		String document = new String(oslc.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(document, document.contains("\"rtc_cm:teamArea\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/teamAreas/" + teamArea + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Saving an empty association array clears the associations and the default team area as
		// well, as the next two asserts check.
		call("POST", "workItemCategories", "categories", "[" + general + "[]}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(List.of(), category("/General/").get("associatedTeamAreas")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(null, category("/General/").get("defaultTeamArea")); //$NON-NLS-1$ //$NON-NLS-2$
		// an unknown team area fails the editor's assertion, for an existing and a new category
		for (String categories : new String[] { "[" + general.replace("\"General\"", "\"Other\"") + "[\"_unknownTeamArea\"]}]", "[{\"name\":\"Bad\",\"categoryId\":\"/General/Bad/\",\"defaultTeamArea\":\"_unknownTeamArea\"}]" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			try {
				call("POST", "workItemCategories", "categories", categories); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				fail();
			} catch (AssertionError e) {
				// The unknown team area is not refused with 400; it surfaces as a 500 that carries
				// the assertion failure.
				assertTrue(e.getMessage(), e.getMessage().startsWith("500 ") && e.getMessage().contains("AssertionFailedException")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// After both failed saves, the rename to Other is not applied, the associations stay
		// empty, and the new category does not exist, so a failing save stores nothing.
		assertEquals("General", category("/General/").get("name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(List.of(), category("/General/").get("associatedTeamAreas")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(null, category("/General/Bad/")); //$NON-NLS-1$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void categoryIsGuessedFromTheWorkItemsOfSimilarText() throws Exception {
		call("POST", "workItemCategories", "categories", "[{\"name\":\"Network\",\"categoryId\":\"/General/Network/\"}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"attributeIdentifiers", "category", "attributeValues", (String) category("/General/Network/").get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"attributeIdentifiers", "summary", "attributeValues", "Router drops packets"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(report.toString(), 0, report.get("severity")); //$NON-NLS-1$
		Map<String, Object> guessed = (Map<String, Object>) call("POST", "guessCategory", "itemSummary", "packets lost", "itemContent", "after the router restarts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("Network", guessed.get("label")); //$NON-NLS-1$ //$NON-NLS-2$
		report = (Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"attributeIdentifiers", "category", "attributeValues", (String) category("/").get("itemId"), "attributeIdentifiers", "summary", "attributeValues", "Slow"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		String edited = (String) ((Map<String, Object>) report.get("workItem")).get("itemId"); // a stored work item being edited: guessed from the others //$NON-NLS-1$ //$NON-NLS-2$
		// The edited work item is stored with summary Slow under the root category, and the guess
		// still comes from the other work items' text.
		guessed = (Map<String, Object>) call("POST", "guessCategory", "workItemId", edited, "itemSummary", "packets lost", "itemContent", "after the router restarts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals("Network", guessed.get("label")); //$NON-NLS-1$ //$NON-NLS-2$
		// With no summary or content given, the guess uses the work item's own text, and because
		// no other work item shares it the answer is null.
		assertEquals(null, call("POST", "guessCategory", "workItemId", edited)); // by its own summary and content, which no other work item shares //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** All iterations (Planned For's list) hold the child iterations too, each with its path, an archived one only when asked. */
	@Test
	@SuppressWarnings("unchecked")
	public void allIterationsHoldTheChildIterations() throws Exception {
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()));
		IIteration release = (IIteration) items.select(IIteration.class::isInstance).get(0);
		List<Object> children = new ArrayList<Object>();
		for (String name : new String[] { "Sprint 1", "Sprint 2" }) //$NON-NLS-1$ //$NON-NLS-2$
			children.add(items.saveItem(new HostItem(IIteration.ITEM_TYPE, UUID.generate(), IIteration.class, IItem.class).set("name", name).set("archived", children.size() == 1) //$NON-NLS-1$ //$NON-NLS-2$
					.set("parent", release).set("developmentLine", release.getDevelopmentLine()).asItem())); //$NON-NLS-1$ //$NON-NLS-2$
		// The sprints name the release as parent, but the release only lists them once its working
		// copy is saved with the children set.
		items.saveItem(((HostItem) PlatformProxy.unwrap(release.getWorkingCopy())).set("children", children).asItem()); //$NON-NLS-1$
		List<Map<String, Object>> iterations = (List<Map<String, Object>>) call("GET", "iterations"); //$NON-NLS-1$ //$NON-NLS-2$
		// Unassigned leads and the archived Sprint 2 is left out, so the entry at index 2 is
		// Sprint 1.
		assertEquals("Unassigned Release 1 Sprint 1", labels(iterations)); //$NON-NLS-1$
		// The arguments hold the path from the development line down to the iteration.
		assertEquals("Main Development/Release 1/Sprint 1", iterations.get(2).get("arguments")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Unassigned Release 1 Sprint 1 Sprint 2", labels(call("GET", "iterations", "includeArchived", "true"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** Planned For offers the iterations that releases are planned for, and the iterations that require a release are those (an archived release's only when asked). */
	@Test
	@SuppressWarnings("unchecked")
	public void releasesAreSavedAndArchivedOnesListedOnlyWhenAsked() throws Exception {
		Object iteration = ((List<Map<String, Object>>) call("GET", "iterations")).get(1).get("id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Unassigned", labels(call("GET", "values", "typeId", "defect", "attributeName", "target"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// Release 1.0 is archived and planned for the iteration read above. Release 2.0 has no
		// iteration and is the only current one.
		call("POST", "releases", "releases", "[{\"name\":\"1.0\",\"description\":\"First\",\"isArchived\":\"true\",\"iteration\":{\"id\":\"" + iteration + "\"}},{\"name\":\"2.0\"}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Release 1 is offered once a release is planned for it, although that release is
		// archived.
		assertEquals("Unassigned Release 1", labels(call("GET", "values", "typeId", "defect", "attributeName", "target"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// Release 1's only release is archived, so without includeArchived no iteration qualifies
		// besides Unassigned.
		assertEquals("Unassigned", labels(call("GET", "iterations", "requireDeliverable", "true"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("Unassigned Release 1", labels(call("GET", "iterations", "requireDeliverable", "true", "includeArchived", "true"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		List<Map<String, Object>> current = (List<Map<String, Object>>) call("GET", "releases"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, current.size());
		assertEquals("2.0", current.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> all = (List<Map<String, Object>>) call("GET", "releases", "includeArchived", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(2, all.size());
		assertEquals("First", all.get(0).get("description")); //$NON-NLS-1$ //$NON-NLS-2$
		// a work item found in the release links it over OSLC at its item location, which answers it
		Map<String, Object> report = (Map<String, Object>) call("POST", "workItem2", "attributeIdentifiers", "type", "attributeValues", "defect", "attributeIdentifiers", "category", "attributeValues", (String) category("/General/").get("itemId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
				"attributeIdentifiers", "summary", "attributeValues", "Found", "attributeIdentifiers", "foundIn", "attributeValues", (String) current.get(0).get("itemId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		String workItem = oslc("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.oslc.IOSLCService/resources/" + ((Map<String, Map<String, Map<String, Object>>>) report.get("workItem")).get("attributes").get("id").get("id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The pattern keeps only the resource URI of rtc_ext:foundIn. If the property is absent,
		// the whole document remains and the request made with it fails.
		String foundIn = workItem.replaceAll("(?s).*\"rtc_ext:foundIn\":\\{\"rdf:resource\":\"([^\"]*)\".*", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(foundIn, oslc(foundIn).contains("\"dcterms:title\":\"2.0\"")); //$NON-NLS-1$
		// Release names are unique, so saving 2.0 again is refused.
		assertRefused("A release with the name 2.0 already exists.", "POST", "releases", "releases", "[{\"name\":\"2.0\"}]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void timelinesFlagTheProjectDevelopmentLineAndNoLinkTypeMappingsAreConfigured() throws Exception {
		List<Map<String, Object>> timelines = (List<Map<String, Object>>) call("GET", "workItemTimeLines"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, timelines.size());
		assertEquals("Main Development", timelines.get(0).get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Boolean.TRUE, timelines.get(0).get("isDefault")); //$NON-NLS-1$
		assertEquals(Boolean.FALSE, call("GET", "hasOSLCLinkTypeMappings")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	@SuppressWarnings("unchecked")
	public void linkTypesOfTheProjectAreaGiveBothEndsOfAnAsymmetricType() throws Exception {
		StringBuilder ends = new StringBuilder();
		for (Map<String, Object> linkType : (List<Map<String, Object>>) call("GET", "linkTypesForProject")) //$NON-NLS-1$ //$NON-NLS-2$
			if ("com.ibm.team.workitem.linktype.parentworkitem".equals(linkType.get("id")) || "com.ibm.team.workitem.linktype.relatedworkitem".equals(linkType.get("id"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				ends.append(linkType.get("endpointId")).append(' '); //$NON-NLS-1$
		// The asymmetric parent type gives both ends and the symmetric related type gives one; the
		// order is the service's.
		assertEquals("parent children related", ends.toString().trim()); //$NON-NLS-1$
	}
}
