package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.host.HostMain;

/**
 * Starts the host stand-in on plugin.xml and reads a project area's email templates over HTTP.
 */
public class EmailTemplatesRestServiceTest {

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

	private static HttpURLConnection get(String query) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IEmailTemplatesRestService.class.getName() + "/emailTemplatesForProjectArea" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void projectAreaWithoutStoredTemplatesAnswersTheDefaults() throws Exception {
		IProjectArea area = (IProjectArea) ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null)[0];
		HttpURLConnection connection = get("?projectAreaItemId=" + area.getItemId().getUuidValue()); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) { //$NON-NLS-1$
			String body = s.useDelimiter("\\A").next(); //$NON-NLS-1$
			assertTrue(body, body.startsWith("[") && body.contains("\"subject\"") && body.contains("\"plainTextBody\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Test
	public void missingProjectAreaIsRefused() throws Exception {
		assertTrue(get("").getResponseCode() >= 400); //$NON-NLS-1$
	}
}
