package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * A save through the started host that asks for the back links of its new links to work items of the
 * program's own OSLC service: the participant hands them to the host's back-link engine, which adds
 * them there, titled by the saved work item's text; a target that is not there is a problem ignored,
 * or else refuses the save, whose writes the host's transaction then undoes.
 */
public class WorkItemCALMBackLinkUpdaterTest extends HostTests {

	@Test
	public void saveWithBackLinkUpdatesAddsTheBackLinksAtTheLinkedWorkItems() throws Exception {
		IProjectArea area = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Both targets are stored first so that they have ids the links can name.
		IWorkItem first = create(server, area, "defect", "Disk full"), second = create(server, area, "task", "Disk check"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Fan loud")); //$NON-NLS-1$
		// This is the first category the project area reports.
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		IEndPointDescriptor relatedTo = ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.workitem.linktype.relatedChangeManagement").getTargetEndPointDescriptor(); //$NON-NLS-1$
		for (int id : new int[] { first.getId(), second.getId(), 9999 }) // no work item 9999
			references.add(relatedTo, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(fHost.getPublicUri() + "oslc/resources/" + id))); //$NON-NLS-1$
		// updateBacklinks asks for back links to be written. ignoreBacklinkProblems lets the
		// missing target 9999 pass without refusing the save.
		assertTrue(server.saveWorkItem3(workItem, references, null, new HashSet<String>(Arrays.asList("com.ibm.team.workitem.common.internal.updateBacklinks", "com.ibm.team.workitem.common.internal.ignoreBacklinkProblems"))).isOK()); //$NON-NLS-1$ //$NON-NLS-2$
		for (IWorkItem each : new IWorkItem[] { first, second }) {
			// Each target had no links before, so the first reference of this type is the back
			// link just added.
			IReference backLink = server.resolveWorkItemReferences(each, null).getReferences(relatedTo).get(0);
			assertEquals(fHost.getPublicUri() + "resource/itemName/com.ibm.team.workitem.WorkItem/" + workItem.getId(), backLink.createURI().toString()); //$NON-NLS-1$
			// The back link's comment is "<id>: <summary>", for example "12: Fan loud" for work
			// item 12.
			assertEquals(workItem.getId() + ": Fan loud", backLink.getComment()); //$NON-NLS-1$
		}
	}

	@Test
	public void saveRefusedForAMissingBackLinkTargetLeavesTheStoreAsItWas() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Disk full"); //$NON-NLS-1$ //$NON-NLS-2$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Disk empty")); //$NON-NLS-1$
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		IEndPointDescriptor relatedTo = ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.workitem.linktype.relatedChangeManagement").getTargetEndPointDescriptor(); //$NON-NLS-1$
		references.add(relatedTo, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(fHost.getPublicUri() + "oslc/resources/9999"))); //$NON-NLS-1$
		try {
			// Without ignoreBacklinkProblems, the missing target refuses the whole save.
			server.saveWorkItem3(workItem, references, null, Collections.singleton("com.ibm.team.workitem.common.internal.updateBacklinks")); //$NON-NLS-1$
			fail();
		} catch (TeamRepositoryException e) {
			// The refusal names the missing target's URI at its end.
			assertTrue(e.getMessage(), e.getMessage().endsWith("/oslc/resources/9999")); //$NON-NLS-1$
		}
		// This re-reads the stored item so that the checks see the store, not the local copy.
		IWorkItem stored = copy(server, workItem);
		assertEquals(workItem.getStateId(), stored.getStateId());
		// The link was never stored, because the transaction undid the save's writes.
		assertTrue(server.resolveWorkItemReferences(stored, null).getReferences(relatedTo).isEmpty());
	}
}
