package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.text.ServerLinkDetectorHelper;

/**
 * Changes the process of an initialized project area through the start's process, whose declared
 * change listeners clear the project area's configuration caches.
 */
public class ProjectAreaChangeListenersTest extends HostTests {

	/** The work item type names that the link detector keeps follow a changed process. */
	@Test
	public void aNewWorkItemTypeReachesTheLinkDetectorOnceTheProcessChanges() throws Exception {
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		IProjectArea area = projectArea(fHost); // initialized by the start
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		ServerLinkDetectorHelper helper = ServerLinkDetectorHelper.getInstance(server.getAuditableServer());
		// Reading the names first fills the helper's cache. The later assertion then shows that
		// the process change cleared it, not that it was filled for the first time.
		assertEquals(Arrays.asList("Defect", "Task"), helper.getAllTypeNames(area)); //$NON-NLS-1$ //$NON-NLS-2$

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// The Story type is inserted before the task type. The specification must contain the text
		// <type category="task", or it is saved unchanged and the assertion fails.
		process.saveProcessSpecification(area, out.toString("UTF-8").replace("<type category=\"task\"", "<type id=\"story\" name=\"Story\" category=\"story\"/><type category=\"task\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Arrays.asList("Defect", "Story", "Task"), helper.getAllTypeNames(area)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A custom attribute renamed in the process is shown by its new name once the process changes. */
	@Test
	public void aRenamedAttributeDefinitionRenamesTheStoredAttribute() throws Exception {
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		IProjectArea area = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The first lookup caches the attribute, so the new name below can only come from the
		// process change clearing that cache.
		assertEquals("Severity Count", server.findAttribute(area, "severity.count", null).getDisplayName()); //$NON-NLS-1$ //$NON-NLS-2$

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// Relies on the exact text name="Severity Count" being in the specification; without it
		// nothing changes.
		process.saveProcessSpecification(area, out.toString("UTF-8").replace("name=\"Severity Count\"", "name=\"Occurrences\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Occurrences", server.findAttribute(area, "severity.count", null).getDisplayName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
