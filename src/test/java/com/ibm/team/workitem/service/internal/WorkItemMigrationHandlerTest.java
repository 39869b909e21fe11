package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IExtensibleItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Runs the declared work item migration handlers on the store's data through the start.
 */
public class WorkItemMigrationHandlerTest {

	private HostMain fHost;

	/** A host of its own for each test: a migration changes the whole store. */
	@Before
	public void startHost() throws Exception {
		fHost = HostTests.start();
	}

	@After
	public void stopHost() throws Exception {
		fHost.stop();
	}

	private IWorkItem saveWorkItem(IWorkItemServer server) throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		IProjectArea projectArea = null;
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				projectArea = (IProjectArea) area;
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Migrated")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		return server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null);
	}

	@Test
	public void migrationFrom1_0TakesTheOldTagsOfTheExport() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = saveWorkItem(server);
		Map<UUID, Map<String, String>> unknown = Collections.singletonMap(workItem.getItemId(), Collections.singletonMap("tags", "UI, crash")); //$NON-NLS-1$ //$NON-NLS-2$
		IStatus status = fHost.runMigration(WorkItemMigrationHandler.RTC_1_0_GA, WorkItemMigrationHandler.RTC_5_0, unknown, WorkItemMigrationHandler.class.getName());
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		IWorkItem migrated = server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null);
		assertEquals(Arrays.asList("ui", "crash"), migrated.getTags2()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void migrationFromM4GivesDuplicateCommentIdsNewOnes() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = (IWorkItem) saveWorkItem(server).getWorkingCopy();
		for (String text : new String[] { "first", "second" }) //$NON-NLS-1$ //$NON-NLS-2$
			workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText(text)));
		List<?> comments = ((WorkItem) workItem).getInternalComments();
		((Comment) comments.get(1)).setInternalId(((Comment) comments.get(0)).getInternalId());
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		IStatus status = fHost.runMigration(LegacyWorkItemMigrationHandler3.M4, LegacyWorkItemMigrationHandler3.M6, null, LegacyWorkItemMigrationHandler3.class.getName());
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		comments = ((WorkItem) server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null)).getInternalComments();
		assertEquals(2, comments.size());
		assertFalse(((Comment) comments.get(0)).getInternalId().equals(((Comment) comments.get(1)).getInternalId()));
		saveWorkItem(server); // the built-in attributes that the migration updated still serve new work items
	}

	@Test
	public void migrationFrom0_2TruncatesATooLongDescription() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = (IWorkItem) saveWorkItem(server).getWorkingCopy();
		// words, as a description has them (the full-text tokenizer's patterns take quadratic time on one long word)
		workItem.setHTMLDescription(XMLString.createFromPlainText(String.join(" ", Collections.nCopies(5000, "xxxxxxx")))); //$NON-NLS-1$ //$NON-NLS-2$
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem);
		mapCategoriesTo(workItem.getProjectArea());
		IStatus status = fHost.runMigration("0.2", WorkItemMigrationHandler.RTC_5_0, null); // every declared handler //$NON-NLS-1$
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		int length = server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getHTMLDescription().getXMLText().length();
		assertTrue(String.valueOf(length), length <= 32000);
	}

	/** A migration that fails (from 0.2 with no categories map the work items get no project area) stores nothing. */
	@Test
	public void failingMigrationLeavesTheStoreAsItWas() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = saveWorkItem(server);
		LegacyWorkItemMigrationHandler.reloadCategoriesMap(null);
		try {
			fHost.runMigration("0.2", WorkItemMigrationHandler.RTC_5_0, null); //$NON-NLS-1$
			fail();
		} catch (NullPointerException expected) {
			// the project's own, in LegacyWorkItemMigrationHandler2.findReplacement
		}
		assertEquals(workItem.getStateId(), server.findWorkItemById(workItem.getId(), IWorkItem.SMALL_PROFILE, null).getStateId());
		saveWorkItem(server);
	}

	/**
	 * A migration that fails late (a second project area has no categories) undoes the attributes it
	 * made with the rest: later saves work, and the work items keep their order.
	 */
	@Test
	public void lateFailingMigrationLeavesTheAttributesAndTheOrderAsTheyWere() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = HostTests.projectArea(fHost);
		List<Integer> ids = Arrays.asList(saveWorkItem(server).getId(), saveWorkItem(server).getId(), saveWorkItem(server).getId());
		fHost.addProjectArea("Second", projectArea); //$NON-NLS-1$
		mapCategoriesTo(projectArea);
		try {
			fHost.runMigration("0.2", WorkItemMigrationHandler.RTC_5_0, null); //$NON-NLS-1$
			fail();
		} catch (NullPointerException expected) {
			// the project's own, in LegacyWorkItemMigrationHandler2.migrateTeamAreaAssociationsM3
		}
		List<Integer> found = new ArrayList<Integer>();
		for (IResolvedResult<IWorkItem> result : ((IQueryServer) fHost.getService(IQueryServer.class.getName())).getResolvedExpressionResults(projectArea, new Term(Term.Operator.AND), IWorkItem.SMALL_PROFILE).nextPage(null))
			found.add(result.getItem().getId());
		assertEquals(ids, found);
		HostTests.create(server, projectArea, "defect", "After"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** From 0.3 a work item takes the project area that the categories migration map names: this one. */
	private static void mapCategoriesTo(IProjectAreaHandle projectArea) throws Exception {
		File map = File.createTempFile("categories-map", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		map.deleteOnExit();
		Files.write(map.toPath(), ("<maps><map id=\"categoryMigrationMap\"><entry key=\"projectArea\" value=\"" + projectArea.getItemId().getUuidValue() + "\"/></map></maps>").getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LegacyWorkItemMigrationHandler.reloadCategoriesMap(map.toURI().toString());
	}

	/** From 0.7 a category without a project area takes the one that the second segment of its id names (here by its name), and the id drops that segment. */
	@Test
	public void migrationFrom0_7GivesACategoryTheProjectAreaThatItsIdNames() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = HostTests.projectArea(fHost);
		Category category = (Category) server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0).getWorkingCopy();
		category.setProjectArea(null);
		category.setCategoryId(CategoryId.createCategoryId("/General/" + projectArea.getName() + "/")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		items.saveItem(category);
		IStatus status = fHost.runMigration("0.7", WorkItemMigrationHandler.RTC_5_0, null, LegacyWorkItemMigrationHandler.class.getName()); //$NON-NLS-1$
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		Category migrated = (Category) items.fetchItem(category.getItemHandle(), null);
		assertTrue(migrated.getProjectArea().sameItemId(projectArea));
		assertEquals("/General/", migrated.getCategoryId().getInternalRepresentation()); //$NON-NLS-1$
	}

	/** From M4D1 a category's default team area joins its team areas. */
	@Test
	public void migrationFromM4D1AddsTheDefaultTeamAreaToTheCategory() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = null;
		ITeamArea teamArea = null;
		for (IProcessArea area : ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				projectArea = (IProjectArea) area;
			else
				teamArea = (ITeamArea) area;
		Category category = (Category) server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0).getWorkingCopy();
		category.getTeamAreas().clear();
		category.setDefaultTeamArea(teamArea);
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		items.saveItem(category);
		saveWorkItem(server);
		IStatus status = fHost.runMigration(LegacyWorkItemMigrationHandler2.M4D1, LegacyWorkItemMigrationHandler2.M4, null, LegacyWorkItemMigrationHandler2.class.getName());
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		Category migrated = (Category) items.fetchItem(category.getItemHandle(), null);
		assertTrue(migrated.getTeamAreas().get(0).sameItemId(teamArea));
		saveWorkItem(server); // the built-in attributes that the migration updated still serve new work items
	}

	/** From M3D1 the root category's default team area is the root team area on the project area's default development line. */
	@Test
	public void migrationFromM3D1GivesTheRootCategoryTheTeamAreaOfTheDefaultLine() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = (IProjectArea) HostTests.projectArea(fHost).getWorkingCopy();
		((IExtensibleItem) projectArea).setStringExtension("com.ibm.team.workitem.defaultdevelopmentline", projectArea.getProjectDevelopmentLine().getItemId().getUuidValue()); //$NON-NLS-1$
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(projectArea);
		saveWorkItem(server);
		IStatus status = fHost.runMigration(LegacyWorkItemMigrationHandler2.M3D1, LegacyWorkItemMigrationHandler2.M3, null, LegacyWorkItemMigrationHandler2.class.getName());
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		assertNotNull(((Category) server.findUnassignedCategory(projectArea, ICategory.FULL_PROFILE, null)).getDefaultTeamArea());
	}

	/** From 0.10 a custom attribute that depends on a built-in one depends afterwards on the project area's built-in of that identifier. */
	@Test
	public void migrationFrom0_10KeepsADependencyOnABuiltInAttribute() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = HostTests.projectArea(fHost);
		IAttribute count = (IAttribute) server.findAttribute(projectArea, "severity.count", null).getWorkingCopy(); //$NON-NLS-1$
		count.getDependencies().add(server.findAttribute(projectArea, "summary", null)); //$NON-NLS-1$
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(count);
		HostTests.create(server, projectArea, "defect", "Defect"); // names the custom attribute //$NON-NLS-1$ //$NON-NLS-2$
		IStatus status = fHost.runMigration(LegacyWorkItemMigrationHandler2.M2D1, LegacyWorkItemMigrationHandler2.M2, null, LegacyWorkItemMigrationHandler2.class.getName());
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		List<IAttributeHandle> dependencies = null;
		for (IAttribute attribute : server.findAttributes(projectArea, null))
			if ("severity.count".equals(attribute.getIdentifier())) //$NON-NLS-1$
				dependencies = attribute.getDependencies();
		assertEquals(1, dependencies.size());
		assertTrue(dependencies.get(0).sameItemId(server.findAttribute(projectArea, "summary", null))); //$NON-NLS-1$
	}

	/** Before 0.10 each custom attribute gets a new one in the project area, which the work items then name (each once), and they save again. */
	@Test
	public void migrationFrom0_9PointsTheWorkItemsAtTheNewAttributesOfTheArea() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = HostTests.projectArea(fHost);
		IWorkItem defect = HostTests.create(server, projectArea, "defect", "Defect"); //$NON-NLS-1$ //$NON-NLS-2$
		defect.getCustomAttributes().add(defect.getCustomAttributes().get(0)); // named twice, as the migration from M3 mends
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(defect);
		IWorkItem task = HostTests.create(server, projectArea, "task", "Task"); //$NON-NLS-1$ //$NON-NLS-2$
		IStatus status = fHost.runMigration(LegacyWorkItemMigrationHandler2.M1, WorkItemMigrationHandler.RTC_5_0, null);
		assertFalse(status.toString(), status.matches(IStatus.ERROR));
		Set<UUID> attributes = new HashSet<UUID>();
		for (IAttribute attribute : server.findAttributes(projectArea, null))
			attributes.add(attribute.getItemId());
		for (IWorkItem workItem : new IWorkItem[] { defect, task }) {
			workItem = HostTests.copy(server, workItem);
			assertEquals(2, workItem.getCustomAttributes().size());
			for (IAttributeHandle attribute : workItem.getCustomAttributes())
				assertTrue(attributes.contains(attribute.getItemId()));
			assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		}
	}
}
