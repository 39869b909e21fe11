package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;

/**
 * Changes the seeded project area's process specification through the start's process, which runs
 * the declared process data validators (the licence, the aspect and the work item ids validators);
 * the start's licence service refuses every licence.
 */
public class WorkItemLicenseValidatorTest extends HostTests {

	/**
	 * Unwrapped from its proxy to reach saveProcessSpecification and the specification key.
	 */
	private static ProcessStore fProcess;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fProcess = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
	}

	private static IProjectArea projectArea() throws Exception {
		// The first process area is taken as the project area. It is fetched again on each call,
		// so the current state id is read.
		return (IProjectArea) fProcess.findProcessAreas(null, null, null)[0];
	}

	private static String specification() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(projectArea().getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// The stored specification is decoded as UTF-8.
		return new String(out.toByteArray(), "UTF-8"); //$NON-NLS-1$
	}

	@Test
	public void workflowChangeIsRefusedAndNothingIsSaved() throws Exception {
		IProjectArea before = projectArea();
		try {
			// Renaming a workflow state changes the licensed workflow configuration.
			fProcess.saveProcessSpecification(before, specification().replace("name=\"Resolved\"", "name=\"Done\"")); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (LicenseNotGrantedException e) {
			// The refusal names the configuration id at the end of its message.
			assertTrue(e.getMessage(), e.getMessage().endsWith(" com.ibm.team.workitem.configuration.workflow")); //$NON-NLS-1$
		}
		// An unchanged state id shows that nothing was stored.
		assertEquals(before.getStateId(), projectArea().getStateId());
	}

	@Test
	public void unchangedFormattedOrUnlistedConfigurationPasses() throws Exception {
		String xml = specification();
		IProjectArea saved = (IProjectArea) fProcess.saveProcessSpecification(projectArea(), xml);
		// Saving the unchanged specification still stores a state.
		assertNotEquals(null, saved.getStateId());
		// only whitespace and attribute order within the workflow
		fProcess.saveProcessSpecification(projectArea(), xml.replace("<state id=\"simple.state.resolved\" name=\"Resolved\"", "<state  name=\"Resolved\"\n\t id=\"simple.state.resolved\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// the work item types are not a licensed customization
		fProcess.saveProcessSpecification(projectArea(), xml.replace("name=\"Severity Note\"", "name=\"Note\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// The last save was stored, not just left unrefused.
		assertTrue(specification().contains("name=\"Note\"")); //$NON-NLS-1$
	}

	@Test
	public void removedWorkflowIsRefused() throws Exception {
		String xml = specification();
		// This cuts out the whole workflow configuration-data element, with end just past its
		// closing tag. If the element is absent, start is -1 and substring throws.
		int start = xml.indexOf("<configuration-data id=\"com.ibm.team.workitem.configuration.workflow\""); //$NON-NLS-1$
		int end = xml.indexOf("</configuration-data>", start) + "</configuration-data>".length(); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			fProcess.saveProcessSpecification(projectArea(), xml.substring(0, start) + xml.substring(end));
			fail();
		} catch (LicenseNotGrantedException e) {
			// refused, though the removed declaration is not named
		}
	}

	@Test
	public void errorsThatTheConfigurationCarriesAreRefusedTogether() throws Exception {
		IProjectArea before = projectArea();
		try {
			// Two error elements are carried in the configuration. Both are reported in one
			// exception, the first at the start of the message and the second at its end.
			fProcess.saveProcessSpecification(before, specification().replace("</attributeDefinitions>", "</attributeDefinitions><error message=\"First\"/><error message=\"Second\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (ProcessDataValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("First") && e.getMessage().endsWith("Second")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		assertEquals(before.getStateId(), projectArea().getStateId());
	}

	/** A renamed type passes; a type whose category no binding knows any more, and a duplicate editor, are refused together. */
	@Test
	public void consistentIdsPassAndUndefinedOrDuplicateOnesAreRefused() throws Exception {
		fProcess.saveProcessSpecification(projectArea(), specification().replace("name=\"Defect\"", "name=\"Bug\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(specification().contains("name=\"Bug\"")); //$NON-NLS-1$
		IProjectArea before = projectArea();
		// This introduces two problems, an unknown category and a duplicate editor. The message
		// names the first and counts the rest.
		String bad = specification().replace("category=\"task\"", "category=\"chore\"").replace("<editor id=\"defect.editor\">", "<editor id=\"defect.editor\"/><editor id=\"defect.editor\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try {
			fProcess.saveProcessSpecification(before, bad);
			fail();
		} catch (ProcessDataValidationException e) {
			assertEquals("Editor: the ID defect.editor is already defined. (and 1 more problems)", e.getMessage()); //$NON-NLS-1$
		}
		// The refused save leaves the stored state as it was.
		assertEquals(before.getStateId(), projectArea().getStateId());
	}
}
