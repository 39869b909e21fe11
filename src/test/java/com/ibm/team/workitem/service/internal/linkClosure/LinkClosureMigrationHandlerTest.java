package com.ibm.team.workitem.service.internal.linkClosure;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Runs the declared link closure migration on links stored before the closure existed.
 */
public class LinkClosureMigrationHandlerTest {

	private static final String BLOCKS = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$

	private static IItemReference reference(UUID workItem) {
		return IReferenceFactory.INSTANCE.createReferenceToItem(IWorkItem.ITEM_TYPE.createItemHandle(workItem, null));
	}

	/** Each stored link becomes a relation; a link that closes a cycle is deleted instead. */
	@Test
	public void existingLinksFillTheClosureAndACycleLinkIsDeleted() throws Exception {
		// This test starts and stops its own host, so the links exist before the migration runs.
		// The finally block stops the host even when an assertion fails.
		HostMain host = HostTests.start();
		try {
			ILinkServiceLibrary links = ((ILinkService) host.getService(ILinkService.class.getName())).getServiceLibrary(ILinkServiceLibrary.class);
			UUID a = UUID.generate(), b = UUID.generate();
			// Both links are saved directly through the link library with no relation added, so
			// together they form the cycle a -> b -> a that the migration meets.
			links.saveLink(links.createLink(BLOCKS, reference(a), reference(b)));
			links.saveLink(links.createLink(BLOCKS, reference(b), reference(a)));
			// Runs only this handler, from "5" to "6". The expected severity is INFO, not OK.
			IStatus status = host.runMigration("5", "6", null, LinkClosureMigrationHandler.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(IStatus.INFO, status.getSeverity());
			// Which of the two links survives is not fixed, so the rest follows whichever was
			// kept. Exactly one of a -> b and b -> a remains.
			boolean kept = links.findLinksBySource(BLOCKS, reference(a)).getLinks().size() == 1;
			assertEquals(kept ? 0 : 1, links.findLinksBySource(BLOCKS, reference(b)).getLinks().size());
			// the kept link is a relation now; the other one would close a cycle
			ILinkClosureService closure = (ILinkClosureService) host.getService(ILinkClosureService.class.getName());
			// 10003: the kept link's relation is already in the closure. 10000: the reverse
			// relation would close a cycle.
			assertEquals(10003, closure.addRelation(BLOCKS, kept ? a : b, kept ? b : a).getCode());
			assertEquals(10000, closure.addRelation(BLOCKS, kept ? b : a, kept ? a : b).getCode());
		} finally {
			host.stop();
		}
	}
}
