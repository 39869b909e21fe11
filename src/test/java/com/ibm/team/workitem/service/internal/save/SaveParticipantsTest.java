/*
 * Checks, through ordinary saves on the host that HostTests shares, what the save participants
 * stamp on a new defect and on a resolve action, and which saves they refuse with which message.
 * The server and project area are looked up once for the class. Each test makes its own defects
 * with HostTests.create and re-reads them with HostTests.copy before the next change.
 * assertRefused expects the save to throw a TeamRepositoryException whose message is exactly the
 * given text. One test also extends the project area's process specification with two custom
 * attributes before using them.
 */
package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The save participants of WorkItemSavePreparation inside saves through the started host's
 * IWorkItemServer: what they set on creation and on a workflow action, and the saves they refuse.
 */
public class SaveParticipantsTest extends HostTests {

	/**
	 * Set once in setUpClass and shared by every test in the class.
	 */
	private static IWorkItemServer fServer;
	private static IProjectArea fArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fArea = HostTests.projectArea(fHost);
	}

	private static IWorkItem create(String summary) throws Exception {
		return HostTests.create(fServer, fArea, "defect", summary); //$NON-NLS-1$
	}

	private static IWorkItem copy(IWorkItem workItem) throws Exception {
		return HostTests.copy(fServer, workItem);
	}

	@Test
	public void creationAndAResolveActionAreStampedByTheParticipants() throws Exception {
		IWorkItem created = create("Participants"); //$NON-NLS-1$
		assertEquals("simple.state.open", created.getState2().getStringIdentifier()); //$NON-NLS-1$
		assertNotNull(created.getCreationDate());
		assertTrue(created.getSubscriptions().contains(created.getCreator()));
		// An unresolved item's resolver is the null contributor's item id, not a null handle.
		assertEquals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, ((WorkItem) created).getResolver().getItemId());
		assertEquals(1, ((WorkItem) created).getInternalStateTransitions().size());

		IComment comment = created.getComments().createComment(created.getCreator(), XMLString.createFromPlainText("Done")); //$NON-NLS-1$
		created.getComments().append(comment);
		// The action id passed as the third argument runs the workflow's resolve action; the
		// appended comment is saved along with it.
		assertTrue(fServer.saveWorkItem2(created, null, "simple.action.resolve").isOK()); //$NON-NLS-1$
		IWorkItem resolved = copy(created);
		assertEquals("simple.state.resolved", resolved.getState2().getStringIdentifier()); //$NON-NLS-1$
		assertNotNull(resolved.getResolutionDate());
		assertTrue(((WorkItem) resolved).getResolver().sameItemId(created.getCreator()));
		assertNotNull(resolved.getComments().getContents()[0].getCreationDate());
		// One transition is recorded at creation and a second for the resolve action.
		assertEquals(2, ((WorkItem) resolved).getInternalStateTransitions().size());
	}

	/** An unknown action, a changed id, an unknown type, a too long summary, a read-only change, no category. */
	@Test
	public void refusedSaves() throws Exception {
		IWorkItem workItem = create("Refused"); //$NON-NLS-1$
		int id = workItem.getId();
		// The same working copy is reused for each refusal in turn, and every refused save leaves
		// the stored item as it was.
		assertRefused("Error executing the action simple.action.bogus of workflow simple.workflow.", workItem, "simple.action.bogus"); //$NON-NLS-1$ //$NON-NLS-2$
		((WorkItem) workItem).setId(id + 1000);
		assertRefused("The ID of work item " + id + " cannot be changed.", workItem, null); //$NON-NLS-1$ //$NON-NLS-2$
		// A fresh working copy is taken to drop the changed id before the next check.
		workItem = (IWorkItem) fServer.findWorkItemById(id, IWorkItem.FULL_PROFILE, null).getWorkingCopy();
		((WorkItem) workItem).setWorkItemType("unknown"); //$NON-NLS-1$
		assertRefused("The work item has no type.", workItem, null); //$NON-NLS-1$
		// The refused type change did not reach the store.
		assertEquals("defect", fServer.findWorkItemById(id, IWorkItem.FULL_PROFILE, null).getWorkItemType()); //$NON-NLS-1$
		workItem.setWorkItemType("defect"); //$NON-NLS-1$
		// 40000 'x' characters, built from 40000 '\0' characters, exceed the summary's 32 KiB
		// limit (32768).
		workItem.setHTMLSummary(XMLString.createFromPlainText(new String(new char[40000]).replace('\0', 'x')));
		assertRefused("The summary is too long.", workItem, null); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Shorter")); //$NON-NLS-1$
		// A normal save may not set the creation date, unlike an import (ImportSaveTest).
		workItem.setCreationDate(new Timestamp(0));
		assertRefused("The following attributes of work item " + id + " are read-only and cannot be modified: [Creation Date]", workItem, null); //$NON-NLS-1$ //$NON-NLS-2$
		// This item is never given a category.
		IWorkItem uncategorized = fServer.createWorkItem2(fServer.findWorkItemType(fArea, "defect", null)); //$NON-NLS-1$
		uncategorized.setHTMLSummary(XMLString.createFromPlainText("Uncategorized")); //$NON-NLS-1$
		assertRefused("The category is not set.", uncategorized, null); //$NON-NLS-1$
	}

	/** A description is held to 1 MiB, not to the summary's 32 KiB; so is each comment (words: the indexer is slow on one long word). */
	@Test
	public void descriptionsAndCommentsHaveTheLargeLimit() throws Exception {
		IWorkItem workItem = create("Long"); //$NON-NLS-1$
		// "xxxxxxx " is 8 characters, so 31250 copies give 250000 characters. That is over the
		// summary's limit but under 1 MiB, and the save succeeds.
		workItem.setHTMLDescription(XMLString.createFromPlainText("xxxxxxx ".repeat(31250))); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		workItem = copy(workItem);
		// 137500 copies give 1100000 characters, over 1 MiB (1048576), so the new comment is
		// refused.
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("xxxxxxx ".repeat(137500)))); //$NON-NLS-1$
		assertRefused("The new comment is too long.", workItem, null); //$NON-NLS-1$
	}

	/** The consistency checker normalizes the tags and refuses a time spent below -1 (below -2 as a bad time remaining) and a corrected estimate below -1. */
	@Test
	public void consistencyChecks() throws Exception {
		IWorkItem workItem = create("Checked"); //$NON-NLS-1$
		// "Disk" and "disk" collapse into one tag, and the double space and the comma both
		// separate tags, so the stored value is "disk, ui".
		workItem.setTags("Disk  ui,disk"); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		workItem = copy(workItem);
		assertEquals("disk, ui", workItem.getTags()); //$NON-NLS-1$
		((WorkItemImpl) workItem).setTimeSpent(-2);
		assertRefused("The time spent is not valid.", workItem, null); //$NON-NLS-1$
		((WorkItemImpl) workItem).setTimeSpent(-3);
		assertRefused("The time remaining is not valid.", workItem, null); //$NON-NLS-1$
		((WorkItemImpl) workItem).setTimeSpent(0);
		((WorkItemImpl) workItem).setCorrectedEstimate(-2);
		assertRefused("The corrected estimate is not valid.", workItem, null); //$NON-NLS-1$
	}

	/** Custom values keep the types of their attributes (a duration, a priority list) through saves; an invalid duration is refused. */
	@Test
	public void customValuesAreSavedInTheTypesOfTheirAttributes() throws Exception {
		// Reads the project area's stored process specification, inserts two attribute definitions
		// after the opening attributeDefinitions tag, and names them as custom attributes of
		// defect. The "$0" puts each matched tag back in front of the new entries, and the result
		// is saved as the new specification.
		ByteArrayOutputStream specification = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(projectArea(fHost).getProcessData().get(ProcessStore.SPECIFICATION_KEY), specification);
		((ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()))).saveProcessSpecification(projectArea(fHost), specification.toString("UTF-8").replaceFirst("<attributeDefinitions>", //$NON-NLS-1$ //$NON-NLS-2$
				"$0<attributeDefinition id=\"spent\" name=\"Spent\" type=\"duration\"/><attributeDefinition id=\"priorities\" name=\"Priorities\" type=\"priorityList\"/>") //$NON-NLS-1$
				.replaceFirst("<customAttributes category=\"defect\">", "$0<customAttribute id=\"spent\"/><customAttribute id=\"priorities\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		// The two attributes can only be found after the specification above is saved.
		IAttribute spent = fServer.findAttribute(fArea, "spent", null), priorities = fServer.findAttribute(fArea, "priorities", null); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem workItem = create("Customized"); //$NON-NLS-1$
		// A new defect's unset duration reads as -1.
		assertEquals(Long.valueOf(-1), workItem.getValue(spent));
		workItem.setValue(spent, Long.valueOf(3600000));
		List<Identifier<ILiteral>> literals = Arrays.asList(Identifier.create(ILiteral.class, "priority.literal.high"), Identifier.create(ILiteral.class, "priority.literal.low")); //$NON-NLS-1$ //$NON-NLS-2$
		workItem.setValue(priorities, literals);
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		workItem = copy(workItem);
		assertEquals(Long.valueOf(3600000), workItem.getValue(spent));
		// The priority literals come back in the order they were set.
		assertEquals(literals, workItem.getValue(priorities));
		workItem.setValue(spent, Long.valueOf(Duration.INVALID.longValue()));
		assertRefused("The value of Spent is not a valid duration.", workItem, null); //$NON-NLS-1$
	}

	/** Taking ownership ranks the item after the owner's others; handing it on clears the rank. */
	@Test
	public void sequenceValuesFollowTheOwner() throws Exception {
		IWorkItem first = create("First"), second = create("Second"); //$NON-NLS-1$ //$NON-NLS-2$
		IContributorHandle unassigned = first.getOwner();
		first.setOwner(first.getCreator());
		assertTrue(fServer.saveWorkItem2(first, null, null).isOK());
		second.setOwner(second.getCreator());
		assertTrue(fServer.saveWorkItem2(second, null, null).isOK());
		String value1 = ((WorkItem) copy(first)).getInternalSequenceValue(), value2 = ((WorkItem) copy(second)).getInternalSequenceValue();
		// The owner's rank value starts with the owner's UUID and a space.
		assertTrue(value1, value1.startsWith(first.getCreator().getItemId().getUuidValue() + ' '));
		// The item that took the owner first sorts before the one that took the same owner later.
		assertTrue(value1 + " < " + value2, value1.compareTo(value2) < 0); //$NON-NLS-1$
		first = copy(first);
		// This hands the item back to the owner it had at creation, which clears its rank to null.
		first.setOwner(unassigned);
		assertTrue(fServer.saveWorkItem2(first, null, null).isOK());
		assertNull(((WorkItem) copy(first)).getInternalSequenceValue());
	}

	private static void assertRefused(String message, IWorkItem workItem, String action) throws Exception {
		try {
			// Only a thrown TeamRepositoryException counts as a refusal; a save that returns
			// without throwing fails the test, whatever its status.
			fServer.saveWorkItem2(workItem, null, action);
			fail("saved: " + message); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
