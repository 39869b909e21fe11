package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.service.host.HostMain;

/**
 * Asks the builder service that the start serves for a process definition.
 */
public class InternalBuilderServiceTest {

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
	public void definitionThatDeployingDoesNotGiveIsRefused() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IInternalBuilderService.class.getName() + "/processDefinition?processDefinitionId=unknown.process").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(400, connection.getResponseCode());
		String error = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(error, error.contains("Could not find the process definition.")); //$NON-NLS-1$
	}
}
