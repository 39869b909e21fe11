package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.internal.rest.IValueSetRestService;

/**
 * Asks the value set REST service that the start serves for the values an attribute of a new work item may take.
 */
public class ValueSetRestServiceTest {

	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	@Test
	public void priorityOffersTheLiteralsThatAreNotArchived() throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		String projectArea = null;
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				projectArea = area.getItemId().getUuidValue();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IValueSetRestService.class.getName() //$NON-NLS-1$ //$NON-NLS-2$
				+ "/valueSet?attributeId=priority&typeId=defect&projectAreaItemId=" + projectArea).openConnection(); //$NON-NLS-1$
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
}
