package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collections;

import org.junit.Test;

import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * A save through the started host that asks for the back links of its new links to resources of
 * another server: the participant hands them to the host's back-link engine, and the save goes on.
 */
public class WorkItemCALMBackLinkUpdaterTest extends HostTests {

	@Test
	public void saveWithBackLinkUpdatesKeepsTheLinkToAChangeRequestElsewhere() throws Exception {
		IProjectArea area = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		IEndPointDescriptor relatedTo = ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.workitem.linktype.relatedChangeManagement").getTargetEndPointDescriptor(); //$NON-NLS-1$
		references.add(relatedTo, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("https://elsewhere.example/cm/7"), "CR 7")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(server.saveWorkItem3(workItem, references, null, Collections.singleton("com.ibm.team.workitem.common.internal.updateBacklinks")).isOK()); //$NON-NLS-1$
		assertEquals("CR 7", server.resolveWorkItemReferences(workItem, null).getReferences(relatedTo).get(0).getComment()); //$NON-NLS-1$
	}
}
