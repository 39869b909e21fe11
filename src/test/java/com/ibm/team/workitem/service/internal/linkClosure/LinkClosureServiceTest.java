package com.ibm.team.workitem.service.internal.linkClosure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The closure of "blocks" and "parent" relations kept by the link closure service that the start
 * serves; as inside a save, a relation is added before its link is stored and removed before its
 * link is deleted.
 */
public class LinkClosureServiceTest extends HostTests {

	private static final String BLOCKS = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$
	private static final String PARENT = "com.ibm.team.workitem.linktype.parentworkitem"; //$NON-NLS-1$

	/**
	 * Shared by every test of the class and set once from the host that HostTests shares. Fresh
	 * UUIDs in each test keep the relations apart.
	 */
	private static ILinkClosureService fService;
	private static ILinkServiceLibrary fLinks;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fService = (ILinkClosureService) fHost.getService(ILinkClosureService.class.getName());
		fLinks = ((ILinkService) fHost.getService(ILinkService.class.getName())).getServiceLibrary(ILinkServiceLibrary.class);
	}

	/** Adds the relation and, where the service accepts it, stores its link. */
	private static IStatus link(String linkTypeId, UUID source, UUID target) throws Exception {
		// The relation is added first, and the link is stored only when the relation is accepted.
		// A refused relation therefore leaves no link behind.
		IStatus status = fService.addRelation(linkTypeId, source, target);
		if (status.isOK())
			fLinks.saveLink(fLinks.createLink(linkTypeId, reference(source), reference(target)));
		return status;
	}

	private static IStatus unlink(String linkTypeId, UUID source, UUID target) throws Exception {
		// The relation is removed before the matching links are deleted. The status is answered
		// even when nothing was there, and then the loop finds no link to delete.
		IStatus status = fService.removeRelation(linkTypeId, source, target);
		for (ILink link : fLinks.findLinksBySource(linkTypeId, reference(source)).getLinks())
			if (link.getTargetRef().equals(reference(target)))
				fLinks.deleteLink(link);
		return status;
	}

	private static com.ibm.team.links.common.IItemReference reference(UUID workItem) {
		return IReferenceFactory.INSTANCE.createReferenceToItem(IWorkItem.ITEM_TYPE.createItemHandle(workItem, null));
	}

	@Test
	public void aRelationClosingACycleIsRefusedAndARemovedOneCanBeAddedAgain() throws Exception {
		UUID a = UUID.generate(), b = UUID.generate(), c = UUID.generate();
		assertTrue(link(BLOCKS, a, b).isOK());
		assertTrue(link(BLOCKS, b, c).isOK());
		// a reaches c through b: c -> a would close a cycle
		IStatus cycle = link(BLOCKS, c, a);
		assertEquals(IStatus.ERROR, cycle.getSeverity());
		assertEquals(10000, cycle.getCode());
		// Adding a relation that is already there answers 10003, not OK.
		assertEquals(10003, link(BLOCKS, a, b).getCode());
		assertTrue(unlink(BLOCKS, b, c).isOK());
		// Removing a relation that is no longer there answers 10004.
		assertEquals(10004, unlink(BLOCKS, b, c).getCode());
		// With b -> c gone, a no longer reaches c, so c -> a is accepted.
		assertTrue(link(BLOCKS, c, a).isOK());
	}

	/** A child has one parent (the single-valued target end), and is no parent of its parent's parent. */
	@Test
	public void aSecondParentAndAnAncestorAsChildAreRefused() throws Exception {
		UUID child = UUID.generate(), parent = UUID.generate(), other = UUID.generate();
		assertTrue(link(PARENT, child, parent).isOK());
		// 10002: the child already has a parent, and the target end holds a single value.
		assertEquals(10002, link(PARENT, child, other).getCode());
		UUID grandParent = UUID.generate();
		assertTrue(link(PARENT, parent, grandParent).isOK());
		// grandParent -> child would close the cycle child -> parent -> grandParent -> child.
		assertEquals(10000, link(PARENT, grandParent, child).getCode());
	}
}
