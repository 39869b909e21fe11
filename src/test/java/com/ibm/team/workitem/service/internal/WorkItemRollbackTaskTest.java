/*
 * Starts a host of its own from a copy of the plugin descriptor that also declares a throwing
 * project area initializer, then initializes the seeded project area through that host. The test
 * first looks up the summary attribute's id, expects the initialization to throw, and checks that
 * the area is still uninitialized and that the same lookup now yields a different id. The class
 * shares one host, started once before its tests and stopped after them.
 */
package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProjectAreaInitializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Initializes the seeded project area where a later project area initializer fails, so that the
 * transaction fails and the rollback task that the work item initializer queued runs.
 */
public class WorkItemRollbackTaskTest {

	/** A project area initializer after the work item one that always fails. */
	public static class FailingInitializer extends AbstractService implements IProjectAreaInitializer {
		public void run(IProjectAreaHandle projectArea) throws TeamRepositoryException {
			// Every call throws, so any initialization that reaches this initializer cannot
			// complete.
			throw new TeamRepositoryException("refused"); //$NON-NLS-1$
		}
	}

	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		// A relative path, so the test needs the project directory as its working directory.
		String plugin = new String(Files.readAllBytes(new File("src/main/resources/plugin.xml").toPath()), StandardCharsets.UTF_8); //$NON-NLS-1$
		File withFailing = File.createTempFile("plugin", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		withFailing.deleteOnExit();
		// Replacing the closing plugin tag keeps every declaration of the original descriptor and
		// appends one service provider that offers FailingInitializer as a project area
		// initializer.
		Files.write(withFailing.toPath(), plugin.replace("</plugin>", "<extension point=\"com.ibm.team.repository.service.serviceProvider\"><serviceProvider componentId=\"test\" implementationClass=\"" //$NON-NLS-1$ //$NON-NLS-2$
				+ FailingInitializer.class.getName() + "\"><provides><providedService interface=\"" + IProjectAreaInitializer.class.getName() + "\"/></provides></serviceProvider></extension></plugin>").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		fHost = new HostMain();
		fHost.start(withFailing, 0);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	@Test
	public void aFailedInitializationForgetsTheAttributesItCached() throws Exception {
		IProjectArea area = HostTests.projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Taken before the initialization, so the comparison below can show whether the lookup
		// still returns this attribute.
		UUID cached = server.findAttribute(area, "summary", null).getItemId(); //$NON-NLS-1$
		try {
			fHost.initializeProjectArea(area);
			fail();
		} catch (TeamRepositoryException e) {
			// the failing initializer
		}
		assertFalse(HostTests.projectArea(fHost).isInitialized());
		// A different id means the attribute found before the failure is no longer the one
		// returned.
		assertNotEquals(cached, server.findAttribute(area, "summary", null).getItemId()); //$NON-NLS-1$
	}
}
