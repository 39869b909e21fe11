package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Asks the script provider service that the start serves for the scripts of the seeded project area.
 */
public class ScriptProviderServiceTest extends HostTests {

	private static HttpURLConnection get(String query) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IScriptProviderService.class.getName() + "/?" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void scriptsAreTaggedByTheirLatestChangeAndNotSentAgainUnchanged() throws Exception {
		String projectArea = projectArea(fHost).getItemId().getUuidValue();
		HttpURLConnection scripts = get("projectAreaItemId=" + projectArea); //$NON-NLS-1$
		assertEquals(200, scripts.getResponseCode());
		assertEquals("\"0\"", scripts.getHeaderField("ETag")); // no script attachments //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection unchanged = get("projectAreaItemId=" + projectArea); //$NON-NLS-1$
		unchanged.setRequestProperty("If-None-Match", scripts.getHeaderField("ETag")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(304, unchanged.getResponseCode());
		assertEquals(400, get("scriptName=x").getResponseCode()); //$NON-NLS-1$
	}
}
