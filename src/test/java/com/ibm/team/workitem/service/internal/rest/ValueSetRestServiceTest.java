package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;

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

	private static String fProjectArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fProjectArea = projectArea(fHost).getItemId().getUuidValue();
	}

	@Test
	public void priorityOffersTheLiteralsThatAreNotArchived() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IValueSetRestService.class.getName() //$NON-NLS-1$ //$NON-NLS-2$
				+ "/valueSet?attributeId=priority&typeId=defect&projectAreaItemId=" + fProjectArea).openConnection(); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		JsonNode valueSet;
		try (InputStream in = connection.getInputStream()) {
			valueSet = new ObjectMapper().readTree(in);
		}
		assertEquals(valueSet.toString(), 0, valueSet.get("status").get("severity").asInt()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, valueSet.get("valueSet").size()); //$NON-NLS-1$
		assertEquals("priority.literal.high", valueSet.get("valueSet").get(0).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("priority.literal.low", valueSet.get("valueSet").get(1).get("id").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A failure (here: a work item that is not stored) is answered in the value set's status, not as an error. */
	@Test
	public void postedUnknownWorkItemIsReportedInTheStatus() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IValueSetRestService.class.getName() + "/getValueSet").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("attributeId=priority&projectAreaItemId=" + fProjectArea + "&itemId=" + UUID.generate().getUuidValue()).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals(200, connection.getResponseCode());
		JsonNode valueSet;
		try (InputStream in = connection.getInputStream()) {
			valueSet = new ObjectMapper().readTree(in);
		}
		assertEquals(valueSet.toString(), 4, valueSet.get("status").get("severity").asInt()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, valueSet.get("valueSet").size()); //$NON-NLS-1$
	}
}
