package com.ibm.team.workitem.service.internal.linkClosure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.HostTests;

/** The declared repository tool commands, run by name from the start on links in its store. */
public class RepositoryToolCommandsTest extends HostTests {

	private static final String BLOCKS = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$
	private static final String ARTIFACT = "com.ibm.team.workitem.linktype.relatedartifact"; //$NON-NLS-1$

	private static ILinkServiceLibrary links() {
		return ((ILinkService) fHost.getService(ILinkService.class.getName())).getServiceLibrary(ILinkServiceLibrary.class);
	}

	/**
	 * Source and target are each either a UUID, giving a work item reference, or a String, giving
	 * a URI reference. Any other type fails the cast.
	 */
	private static void save(String linkTypeId, Object source, Object target) throws Exception {
		IReferenceFactory factory = IReferenceFactory.INSTANCE;
		links().saveLink(links().createLink(linkTypeId,
				source instanceof UUID ? factory.createReferenceToItem(IWorkItem.ITEM_TYPE.createItemHandle((UUID) source, null)) : factory.createReferenceFromURI(URI.create((String) source)),
				target instanceof UUID ? factory.createReferenceToItem(IWorkItem.ITEM_TYPE.createItemHandle((UUID) target, null)) : factory.createReferenceFromURI(URI.create((String) target))));
	}

	/** Links stored without their relations, one closing a cycle (beside a parent link between two of its work items), and a relation with no link: the rebuilt closure holds the links' relations, the cycle's link is deleted, and the command's console tells the counts. */
	@Test
	public void rebuildClosureRecomputesTheRelationsFromTheLinks() throws Exception {
		ILinkClosureService closure = (ILinkClosureService) fHost.getService(ILinkClosureService.class.getName());
		UUID a = UUID.generate(), b = UUID.generate(), c = UUID.generate(), x = UUID.generate(), y = UUID.generate();
		// These links are stored with save, so no relations are added. The closure learns of them
		// only through the rebuild.
		save("com.ibm.team.workitem.linktype.parentworkitem", a, c); //$NON-NLS-1$
		save(BLOCKS, a, b);
		save(BLOCKS, b, c);
		// c -> a closes the cycle a -> b -> c -> a. The rebuild deletes this link's entry, and a
		// -> b and b -> c stay.
		save(BLOCKS, c, a);
		// A relation with no link behind it. The rebuild removes it, which is the one deleted
		// closure entry counted below.
		closure.addRelation(BLOCKS, x, y);
		// System.out is swapped for a buffer so the command's console can be read. The finally
		// block restores it even if the command throws.
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(console, true));
		try {
			// 0 is the command's success result. "debug=true" makes it print each new closure
			// link.
			assertEquals(0, fHost.runCommand("rebuildClosure", "debug=true")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			System.setOut(out);
		}
		// These are the counts as the command prints them: all four stored links processed, and
		// the one linkless relation deleted.
		assertTrue(console.toString(), console.toString().contains("Number of closure entries deleted: 1") && console.toString().contains("Number of links processed: 4") //$NON-NLS-1$ //$NON-NLS-2$
				&& console.toString().contains("Number of closure links created: 4")); //$NON-NLS-1$
		// debug lists the new closure links ordered by their link type
		assertTrue(console.toString(), console.toString().lastIndexOf("New closure link of type " + BLOCKS) < console.toString().indexOf("New closure link of type com.ibm.team.workitem.linktype.parentworkitem")); //$NON-NLS-1$ //$NON-NLS-2$
		// Of the three blocks links, only the one that closed the cycle is gone.
		assertEquals(2, links().findLinks(new String[] { BLOCKS }).getLinks().size());
		assertEquals(10003, closure.addRelation(BLOCKS, a, b).getCode()); // there already
		assertEquals(10000, closure.addRelation(BLOCKS, c, a).getCode()); // a cycle
		// Code 0: the x -> y relation can be added again because the rebuild dropped it.
		assertEquals(0, closure.addRelation(BLOCKS, x, y).getCode()); // gone with the rebuild
	}

	@Test
	public void modifyURIReplacesInTheURIEndsOfTheLinksOfTheType() throws Exception {
		save(ARTIFACT, "http://old.example/a", "http://old.example/b"); //$NON-NLS-1$ //$NON-NLS-2$
		save(ARTIFACT, "http://other.example/c", "http://old.example/d"); //$NON-NLS-1$ //$NON-NLS-2$
		UUID workItem = UUID.generate();
		save(ARTIFACT, workItem, "http://old.example/e"); //$NON-NLS-1$
		// An unknown link type makes the command answer 5.
		assertEquals(5, fHost.runCommand("modifyURI", "linkTypeId=unknown", "find=old", "replace=new")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Only URI ends are rewritten. The work item end keeps its item reference, and a URI
		// without "old.example" is left as it is.
		assertEquals(0, fHost.runCommand("modifyURI", "linkTypeId=" + ARTIFACT, "find=old.example", "replace=new.example")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<String> uris = new ArrayList<String>();
		for (ILink link : links().findLinks(new String[] { ARTIFACT }).getLinks())
			uris.add(link.getSourceRef().createURI() + " " + link.getTargetRef().createURI()); //$NON-NLS-1$
		// Sorted, so the comparison does not depend on the order in which findLinks answers.
		java.util.Collections.sort(uris);
		assertEquals("[http://new.example/a http://new.example/b, http://other.example/c http://new.example/d, itemOid/com.ibm.team.workitem.WorkItem/" + workItem.getUuidValue() + " http://new.example/e]", uris.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
