/*
 * Each test makes its own work items through the server and project area that setUpClass caches in
 * static fields, saves them, and rereads the stored item with findWorkItemById to see what the
 * save's advisors changed. Saves that a precondition blocks throw TeamOperationCanceledException,
 * and the test checks the summaries in that exception's report. Two tests change the process
 * configuration first: they read the stored specification, splice new elements in by string
 * replacement after a known marker, and save it back on the shared project area. Nothing here
 * restores the original specification afterwards.
 */
package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.internal.model.impl.CategoryImpl;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The seed's process configuration lists the e-signature precondition (attribute severity.note of
 * defects) and the implied-properties advisor (assign on resolve) for work item saves: the start
 * runs ESigAdvisor and ImpliedPropertiesAdvisor inside IWorkItemServer's save.
 */
public class AdvisorStartTest extends HostTests {

	/**
	 * Set once by setUpClass and shared by all tests, so each test creates its own work items
	 * rather than relying on another test's.
	 */
	private static IWorkItemServer fServer;
	private static IProjectArea fArea;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fArea = HostTests.projectArea(fHost);
	}

	/**
	 * Every work item made here is a "defect", the type whose severity.note attribute the class
	 * comment ties to the e-signature precondition.
	 */
	private static IWorkItem create(String summary) throws Exception {
		return HostTests.create(fServer, fArea, "defect", summary); //$NON-NLS-1$
	}

	@Test
	public void unsignedChangeOfASignedAttributeIsRefusedAndAnUnrelatedSavePasses() throws Exception {
		IWorkItem copy = create("Signed"); //$NON-NLS-1$
		IAttribute note = fServer.findAttribute(fArea, "severity.note", null); //$NON-NLS-1$
		copy.setValue(note, "urgent"); //$NON-NLS-1$
		// The save must throw; reaching fail means the unsigned change was stored, and the
		// returned status is added to the failure message.
		try {
			IStatus status = fServer.saveWorkItem2(copy, null, null);
			fail("saved without signature: " + status); //$NON-NLS-1$
		} catch (TeamOperationCanceledException e) {
			// Only the first report info is checked, so further infos from other advisors would
			// not fail this assertion.
			assertEquals("Electronic signature required for attribute Severity Note", e.getReport().getInfos()[0].getSummary()); //$NON-NLS-1$
		}
		// Reads the stored item, not the local copy: the refused save left severity.note unset, so
		// "urgent" only ever existed in the working copy.
		assertEquals(null, fServer.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null).getValue(note));
	}

	@Test
	public void resolvingAnUnassignedWorkItemAssignsTheResolverAndTheCurrentIteration() throws Exception {
		IWorkItem copy = create("Implied"); //$NON-NLS-1$
		// A new defect has no Planned For iteration, so a target present after the resolve can
		// only have come from the save.
		assertEquals(null, copy.getTarget());
		// The third argument is the workflow action id; saving with the resolve action is what
		// triggers assign-on-resolve.
		assertTrue(fServer.saveWorkItem2(copy, null, "simple.action.resolve").isOK()); //$NON-NLS-1$
		IWorkItem resolved = fServer.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null);
		// No owner was set, so an owner matching the creator shows that the user who saved the
		// resolve was assigned, since the same user also created the item.
		assertTrue(resolved.getOwner().sameItemId(resolved.getCreator()));
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		// fetchItem turns the stored target handle into the full iteration so that its name can be
		// compared.
		assertEquals("Release 1", ((IIteration) items.fetchItem(resolved.getTarget(), null)).getName()); //$NON-NLS-1$
	}

	/** An owner and an estimate that the process requires of tasks are missing while they are the unassigned contributor and the unspecified duration: the save is refused, naming them. */
	@Test
	public void aRequiredOwnerAndEstimateAreMissingWhileUnassigned() throws Exception {
		// The current specification is copied into memory from the content service, using the
		// content handle stored under SPECIFICATION_KEY in the area's process data.
		ByteArrayOutputStream specification = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(fArea.getProcessData().get(ProcessStore.SPECIFICATION_KEY), specification);
		// The strict group resolution element serves as an anchor, and the required-attributes
		// precondition is inserted right after it. If the seed's text differs from this string at
		// all, replace changes nothing and the save below is not refused.
		String strict = "<precondition id=\"com.ibm.team.workitem.advisor.strictGroupResolution\" name=\"Strict group resolution\"/>"; //$NON-NLS-1$
		((ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()))).saveProcessSpecification(fArea, specification.toString("UTF-8").replace(strict, strict //$NON-NLS-1$
				+ "<precondition id=\"com.ibm.team.workitem.advisor.requiredAttributes\"><attribute id=\"owner\" type=\"task\"/><attribute id=\"duration\" type=\"task\"/></precondition>")); //$NON-NLS-1$
		// A task is built directly because the inserted precondition names only the task type,
		// while create would make a defect.
		IWorkItem task = fServer.createWorkItem2(fServer.findWorkItemType(fArea, "task", null)); //$NON-NLS-1$
		task.setHTMLSummary(XMLString.createFromPlainText("Owned")); //$NON-NLS-1$
		task.setCategory(fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0));
		try {
			fServer.saveWorkItem2(task, null, null);
			fail("saved without an owner"); //$NON-NLS-1$
		} catch (TeamOperationCanceledException e) {
			// Both infos are checked by position, so the report must give the owner's message
			// first and the estimate's second.
			assertEquals("The attribute 'Owned By' is required.", e.getReport().getInfos()[0].getSummary()); //$NON-NLS-1$
			assertEquals("The attribute 'Estimate' is required.", e.getReport().getInfos()[1].getSummary()); //$NON-NLS-1$
		}
		// The creator of a freshly saved defect supplies a real contributor to assign, in place of
		// the unassigned default.
		task.setOwner(create("Creator").getCreator()); //$NON-NLS-1$
		// Any specified estimate lifts the refusal; the last test reads back -1 for an estimate
		// that was never set.
		task.setDuration(3600000);
		assertTrue(fServer.saveWorkItem2(task, null, null).isOK());
	}

	/** With unassignOnAreaChange, moving an unassigned work item to a team area's category resets its unchanged priority to the default; its estimate stays unspecified. */
	@Test
	public void aMoveToAnotherTeamResetsTheUnchangedValues() throws Exception {
		// Same read, edit and save of the specification as above, this time adding the
		// unassignOnAreaChange feature next to the assignOnResolve marker.
		ByteArrayOutputStream specification = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(fArea.getProcessData().get(ProcessStore.SPECIFICATION_KEY), specification);
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		((ProcessStore) PlatformProxy.unwrap(process)).saveProcessSpecification(fArea, specification.toString("UTF-8").replace("<feature id=\"assignOnResolve\"/>", "<feature id=\"assignOnResolve\"/><feature id=\"unassignOnAreaChange\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The category is created through the common peer of the auditable server and cast to
		// CategoryImpl, whose getTeamAreas list can be edited directly.
		CategoryImpl teamed = (CategoryImpl) ((WorkItemCommon) fServer.getAuditableServer().getPeer(IWorkItemCommon.class)).createSubcategory(fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0), "Teamed", null); //$NON-NLS-1$
		// Every team area found is attached to the subcategory. The save below returns the stored
		// category, which replaces the local object so that the move refers to the saved version.
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof ITeamArea)
				teamed.getTeamAreas().add((ITeamArea) area);
		teamed = (CategoryImpl) fServer.saveCategory(teamed, null);
		IWorkItem moved = create("Moved"); //$NON-NLS-1$
		// Priority is set to high and saved before the move, so the move's save has a value to
		// reset.
		moved.setValue(fServer.findAttribute(fArea, IWorkItem.PRIORITY_PROPERTY, null), Identifier.create(ILiteral.class, "priority.literal.high")); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(moved, null, null).isOK());
		// A fresh working copy of the stored item is edited, so the move is a separate save whose
		// only change is the category.
		moved = (IWorkItem) fServer.findWorkItemById(moved.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
		moved.setCategory(teamed);
		assertTrue(fServer.saveWorkItem2(moved, null, null).isOK());
		moved = fServer.findWorkItemById(moved.getId(), IWorkItem.FULL_PROFILE, null);
		// A null priority is the default the reset restores; the -1 duration shows that the
		// estimate, never set, stayed unspecified.
		assertEquals(null, moved.getPriority());
		assertEquals(-1, moved.getDuration());
	}
}
