/*
 * Each test starts a new host, takes its work item server and its process areas, and saves an open
 * defect the ordinary way. It then saves a state change to that defect through the repository
 * service's multi-save with the import flag set, and reads the stored state back. The first test
 * denies the JazzAdmins permission: the import succeeds while the resolve action is still
 * permitted, and once that action is denied the save is cancelled and the defect stays open. The
 * second keeps JazzAdmins and denies only the action, yet the import goes through with a read-only
 * creation date, and no state-change event is recorded for it.
 */
package com.ibm.team.workitem.service.internal.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Saves that a client's importer marks as imports, through IWorkItemRepositoryService.save of the
 * started host: the import state-change permission check for a contributor who is no JazzAdmin, and
 * the checks that imports skip.
 */
public class ImportSaveTest {

	/**
	 * A new host is started before each test and stopped after it, so the areas and denials below
	 * belong to one test only.
	 */
	private HostMain fHost;
	private IWorkItemServer fServer;
	private IProjectArea fArea;
	private ITeamArea fTeam;

	@Before
	public void startHost() throws Exception {
		fHost = HostTests.start();
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The last area found of each kind is kept, and every area that is not a project area is
		// cast to ITeamArea.
		for (IProcessArea each : ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null))
			if (each instanceof IProjectArea)
				fArea = (IProjectArea) each;
			else
				fTeam = (ITeamArea) each;
	}

	@After
	public void stopHost() throws Exception {
		fHost.stop();
	}

	/** A saved open defect, as a working copy. */
	private IWorkItem create() throws Exception {
		IWorkItem workItem = fServer.createWorkItem2(fServer.findWorkItemType(fArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Imported")); //$NON-NLS-1$
		// The first category is set because a save without one is refused ("The category is not
		// set.").
		workItem.setCategory(fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		// The defect is re-read after the ordinary save, so the import changes the stored version
		// rather than the creating copy.
		return (IWorkItem) fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
	}

	/** Saves the working copy as a client's importer does, marked as an import. */
	private MultiSaveResultDTO importSave(IWorkItem workItem) throws Exception {
		MultiSaveParameterDTO parameter = RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		parameter.setImport(true);
		// The multi-save holds exactly this one save parameter, with an empty set passed as the
		// last argument.
		parameter.getSaveParameters().add(Utils.createSaveParameter(workItem, null, null, Collections.<String>emptySet()));
		return ((IWorkItemRepositoryService) fHost.getService(IWorkItemRepositoryService.class.getName())).save(parameter);
	}

	private String state(IWorkItem workItem) throws Exception {
		// The state comes from a fresh read of the store, not from the caller's working copy, so a
		// refused save shows as the unchanged state.
		return fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getState2().getStringIdentifier();
	}

	@Test
	public void importedStateChangeNeedsAnActionIntoTheNewState() throws Exception {
		fHost.denyPermissions("JazzAdmins"); //$NON-NLS-1$
		IWorkItem workItem = create();
		workItem.setState2(Identifier.create(IState.class, "simple.state.resolved")); //$NON-NLS-1$
		// This succeeds without JazzAdmins because the resolve action, which moves into the
		// resolved state, is still permitted.
		assertTrue(importSave(workItem).isSuccessful());
		assertEquals("simple.state.resolved", state(workItem)); //$NON-NLS-1$

		// This denial is made on the same host as the JazzAdmins one, so the second import has
		// neither JazzAdmins nor the resolve action.
		fHost.denyPermissions("action/simple.action.resolve"); //$NON-NLS-1$
		IWorkItem other = create();
		other.setState2(Identifier.create(IState.class, "simple.state.resolved")); //$NON-NLS-1$
		try {
			importSave(other);
			fail("imported a state change that no permitted action makes"); //$NON-NLS-1$
		} catch (TeamOperationCanceledException e) {
			// A denied import does not return an unsuccessful result; it throws, with the report's
			// first info carrying the reason.
			assertEquals("Save Work Item", e.getMessage()); //$NON-NLS-1$
			assertEquals("Permission denied", e.getReport().getInfos()[0].getSummary()); //$NON-NLS-1$
		}
		assertEquals("simple.state.open", state(other)); //$NON-NLS-1$
	}

	/**
	 * A JazzAdmin imports a state change that no permitted action makes; an import may also set a
	 * read-only attribute, which a save that is no import may not (SaveParticipantsTest). The state
	 * change notifier records the team area work item's first state, but not the imported one.
	 */
	@Test
	public void jazzAdminImportsSkipTheStateAndReadOnlyChecksAndTheStateChangeEvent() throws Exception {
		Category category = (Category) fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0).getWorkingCopy();
		// The project's first category gets the team area as its default, so the new defect
		// belongs to that team area.
		category.getTeamAreas().add(fTeam);
		category.setDefaultTeamArea(fTeam);
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(category);
		fHost.denyPermissions("action/simple.action.resolve"); //$NON-NLS-1$
		IWorkItem workItem = create();
		workItem.setState2(Identifier.create(IState.class, "simple.state.resolved")); //$NON-NLS-1$
		workItem.setCreationDate(new Timestamp(0));
		assertTrue(importSave(workItem).isSuccessful());
		assertEquals("simple.state.resolved", state(workItem)); //$NON-NLS-1$
		assertEquals(0, fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getCreationDate().getTime());
		List<String> events = new ArrayList<String>();
		// Scans every change event in the host's item store and keeps the descriptions in the
		// state-change notifier's category.
		for (Object event : ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(item -> item instanceof IChangeEvent))
			if (StateChangeNotifier.ID_STATE_CHANGED_EVENT_CATEGORY.equals(((IChangeEvent) event).getCategory()))
				events.add(((IChangeEvent) event).getDescription());
		// Exactly one description is found, the one for the defect's creation into Open; the
		// imported move to resolved added none.
		assertEquals(Arrays.asList("///->/Open//"), events); //$NON-NLS-1$
	}
}
