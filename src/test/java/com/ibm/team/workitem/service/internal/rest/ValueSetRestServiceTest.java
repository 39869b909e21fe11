package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.rest.IValueSetRestService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Asks the value set REST service that the start serves for the values an attribute of a new work item may take.
 */
public class ValueSetRestServiceTest extends HostTests {

	/**
	 * Item id of the seeded project area, read once for the whole class.
	 */
	private static String fProjectArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fProjectArea = projectArea(fHost).getItemId().getUuidValue();
	}

	/** The value set of an attribute of a new defect. */
	private static JsonNode valueSet(String attributeId) throws Exception {
		// The attribute id is appended unencoded; the work item is always a new defect of the
		// seeded area.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IValueSetRestService.class.getName() //$NON-NLS-1$ //$NON-NLS-2$
				+ "/valueSet?attributeId=" + attributeId + "&typeId=defect&projectAreaItemId=" + fProjectArea).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, connection.getResponseCode());
		JsonNode valueSet;
		try (InputStream in = connection.getInputStream()) {
			valueSet = new ObjectMapper().readTree(in);
		}
		// A severity of 0 is a successful status; only the value set array is handed back.
		assertEquals(valueSet.toString(), 0, valueSet.get("status").get("severity").asInt()); //$NON-NLS-1$ //$NON-NLS-2$
		return valueSet.get("valueSet"); //$NON-NLS-1$
	}

	/** Priority offers its literals, owner the contributors (and the unassigned one), category the categories: none archived. */
	@Test
	public void priorityOffersTheLiteralsThatAreNotArchived() throws Exception {
		JsonNode priorities = valueSet("priority"); //$NON-NLS-1$
		// Exactly two literals, in this order.
		assertEquals(2, priorities.size());
		assertEquals("priority.literal.high", priorities.get(0).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("priority.literal.low", priorities.get(1).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		JsonNode owners = valueSet("owner"); //$NON-NLS-1$
		// The unassigned entry comes after the two contributors.
		assertEquals(owners.toString(), 3, owners.size());
		assertEquals("Jane Doe", owners.get(0).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("John Roe", owners.get(1).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Unassigned", owners.get(2).get("label").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		// Two categories are added through the work item REST service, one of them archived;
		// isArchived is sent as the string "true".
		WorkItemRestServiceCalls.call(fHost, "POST", "workItemCategories", "projectAreaItemId", fProjectArea, "categories", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"[{\"name\":\"Retired\",\"categoryId\":\"/General/Retired/\",\"isArchived\":\"true\"},{\"name\":\"Current\",\"categoryId\":\"/General/Current/\"}]"); //$NON-NLS-1$
		String categories = valueSet("category").toString(); //$NON-NLS-1$
		// Only the category that is not archived is offered.
		assertTrue(categories, categories.contains("Current") && !categories.contains("Retired")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A failure (here: a work item that is not stored) is answered in the value set's status, not as an error. */
	@Test
	public void postedUnknownWorkItemIsReportedInTheStatus() throws Exception {
		// getValueSet takes its parameters as a POST form rather than a query.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IValueSetRestService.class.getName() + "/getValueSet").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = connection.getOutputStream()) {
			// A freshly generated item id names a work item that is not stored.
			out.write(("attributeId=priority&projectAreaItemId=" + fProjectArea + "&itemId=" + UUID.generate().getUuidValue()).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals(200, connection.getResponseCode());
		JsonNode valueSet;
		try (InputStream in = connection.getInputStream()) {
			valueSet = new ObjectMapper().readTree(in);
		}
		// The failure still answers 200; severity 4 and an empty value set report it.
		assertEquals(valueSet.toString(), 4, valueSet.get("status").get("severity").asInt()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, valueSet.get("valueSet").size()); //$NON-NLS-1$
	}
}
