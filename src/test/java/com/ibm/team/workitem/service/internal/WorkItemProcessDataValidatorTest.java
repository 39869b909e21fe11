package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;

/**
 * Changes the seeded project area's process specification through the start's process, which runs
 * the declared process data validators, the work item ids checker among them.
 */
public class WorkItemProcessDataValidatorTest {

	private static HostMain fHost;
	private static ProcessStore fProcess;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File(System.getProperty("host.pluginXml", "src/main/resources/plugin.xml")), 0); //$NON-NLS-1$ //$NON-NLS-2$
		fProcess = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	private static IProjectArea projectArea() throws Exception {
		return (IProjectArea) fProcess.findProcessAreas(null, null, null)[0];
	}

	private static String specification() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(projectArea().getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		return new String(out.toByteArray(), "UTF-8"); //$NON-NLS-1$
	}

	/** A renamed type passes; a type whose category no binding knows any more, and a duplicate editor, are refused together. */
	@Test
	public void consistentIdsPassAndUndefinedOrDuplicateOnesAreRefused() throws Exception {
		fProcess.saveProcessSpecification(projectArea(), specification().replace("name=\"Defect\"", "name=\"Bug\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(specification().contains("name=\"Bug\"")); //$NON-NLS-1$
		IProjectArea before = projectArea();
		String bad = specification().replace("category=\"task\"", "category=\"chore\"").replace("<editor id=\"defect.editor\">", "<editor id=\"defect.editor\"/><editor id=\"defect.editor\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			fProcess.saveProcessSpecification(before, bad);
			fail();
		} catch (ProcessDataValidationException e) {
			assertEquals("Editor: the ID defect.editor is already defined. (and 1 more problems)", e.getMessage()); //$NON-NLS-1$
		}
		assertEquals(before.getStateId(), projectArea().getStateId());
	}
}
