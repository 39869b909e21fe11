package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.SimilarityExpression;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.query.rest.dto.TermDTO;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;

/**
 * Runs the legacy query migration, as the start declares it, on a query descriptor of the store
 * whose expression is stored in an older version's form.
 */
public class LegacyQueryMigrationHandlerTest extends HostTests {

	/**
	 * This is the older stored form: an html description condition that the 2 to 3 step turns into
	 * a string condition on "all".
	 */
	private static final String DESCRIPTION_QUERY = "<term operator=\"and\"><attributeExpression attribute=\"description\" type=\"html\" operator=\"contains\"><value>disk</value></attributeExpression></term>"; //$NON-NLS-1$

	private static IRepositoryItemService fItems;
	private static IProjectArea fProjectArea;
	/**
	 * Every stored query is recorded here so that migrate can delete them all, leaving the store
	 * empty for the next test.
	 */
	private static final List<IQueryDescriptor> fStored = new ArrayList<IQueryDescriptor>();

	@BeforeClass
	public static void setUpClass() throws Exception {
		fItems = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		fProjectArea = HostTests.projectArea(fHost);
	}

	/** A query of the project area stored with the expression in its exported form. */
	private static IQueryDescriptor storeLegacyQuery(String xml) throws Exception {
		// The descriptor is built and saved directly through the item service, so the old
		// expression text is stored as given.
		QueryDescriptor query = (QueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName("Old query"); //$NON-NLS-1$
		query.setQueryType("com.ibm.team.workitem.workItemType"); //$NON-NLS-1$
		query.setProjectArea(fProjectArea);
		query.setInternalExpression(xml);
		IQueryDescriptor stored = (IQueryDescriptor) fItems.saveItem(query);
		fStored.add(stored);
		return stored;
	}

	/** The query as the migration leaves it; the store then holds no stored query again, as an import starts. */
	private static IQueryDescriptor migrate(IQueryDescriptor query, String from, String to, Map<UUID, Map<String, String>> unknown) throws Exception {
		// The unknown map holds extra properties per item id, such as "shared", for the steps to
		// read.
		fHost.runMigration(from, to, unknown, LegacyQueryMigrationHandler.class.getName());
		// The query is fetched before the cleanup deletes it; null means the migration deleted it.
		IQueryDescriptor migrated = fItems.itemExists(query) ? (IQueryDescriptor) fItems.fetchItem(query.getItemHandle(), null) : null;
		// Every recorded query is deleted, including ones the migration did not remove.
		for (IQueryDescriptor stored : fStored)
			if (fItems.itemExists(stored))
				fItems.deleteItem(stored);
		fStored.clear();
		return migrated;
	}

	@Test
	public void migrationFromM3SearchesTheDescriptionInAllTextAndKeepsOtherItems() throws Exception {
		IQueryDescriptor migrated = migrate(storeLegacyQuery(DESCRIPTION_QUERY), "2", "3", null); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeExpression condition = (AttributeExpression) ((Term) migrated.getExpression()).getExpressions().get(0);
		assertEquals("all", condition.getAttributeIdentifier()); //$NON-NLS-1$
		assertEquals("string", condition.getAttribute().getAttributeType()); //$NON-NLS-1$
		assertEquals("disk", condition.getValue()); //$NON-NLS-1$
		// Items that are not queries pass the migration unchanged.
		assertTrue("other items pass unchanged", fItems.itemExists(fProjectArea)); //$NON-NLS-1$
	}

	/** From M4D1 the save is deferred; a "Found In" version becomes the one deliverable that the migration maps it to. */
	@Test
	public void migrationFromM4D1MapsAVersionToOneDeliverable() throws Exception {
		String xml = "<attributeExpression attribute=\"version\" type=\"version\" operator=\"is\"><value>1.0</value></attributeExpression>"; //$NON-NLS-1$
		IQueryDescriptor first = storeLegacyQuery(xml);
		IQueryDescriptor second = storeLegacyQuery(xml);
		// The 3 to 4 run migrates both queries. The 4 to 4 call below only fetches the second
		// query and cleans up.
		fHost.runMigration("3", "4", null, LegacyQueryMigrationHandler.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeExpression condition = (AttributeExpression) ((IQueryDescriptor) fItems.fetchItem(first.getItemHandle(), null)).getExpression();
		assertEquals(IWorkItem.FOUND_IN_PROPERTY, condition.getAttributeIdentifier());
		assertEquals("deliverable", condition.getAttribute().getAttributeType()); //$NON-NLS-1$
		// Both values name the same deliverable, so one version maps to one deliverable, not to
		// one per query.
		assertTrue(((IDeliverableHandle) condition.getValue()).sameItemId((IDeliverableHandle) ((AttributeExpression) migrate(second, "4", "4", null).getExpression()).getValue())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** No step runs when the export is as new as the repository, or newer than every step. */
	@Test
	public void noStepRunsOutsideItsVersionRange() throws Exception {
		// Equal versions, or versions past every step, leave the old form stored, and it reads
		// back as a null expression.
		for (String[] versions : new String[][] { { "3", "3" }, { "4", "5" } }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertNull(migrate(storeLegacyQuery(DESCRIPTION_QUERY), versions[0], versions[1], null).getExpression());
	}

	/** From 0.5 a shared query is shared with its project area; an unreadable one is dropped. */
	@Test
	public void migrationFromBeta1SharesASharedQueryAndDropsAnUnreadableOne() throws Exception {
		IQueryDescriptor shared = storeLegacyQuery(DESCRIPTION_QUERY);
		// An ejbql expression cannot be read, so this step deletes the query.
		IQueryDescriptor unreadable = storeLegacyQuery("<ejbql statement=\"select\"/>"); //$NON-NLS-1$
		// The unknown map marks only the first query as shared.
		fHost.runMigration("0.5", "3", Collections.singletonMap(shared.getItemId(), Collections.singletonMap("shared", "true")), LegacyQueryMigrationHandler.class.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse(fItems.itemExists(unreadable));
		// The 3 to 3 call runs no step; it only fetches the query and cleans up.
		assertTrue(migrate(shared, "3", "3", null).getAssociations().containsTarget(fProjectArea)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** From 0.5 to the current version each step runs once, also where the save is deferred: the shared query keeps its migrated condition and is shared once. */
	@Test
	public void migrationFromBeta1ToTheCurrentVersionRunsEachStepOnce() throws Exception {
		IQueryDescriptor shared = storeLegacyQuery(DESCRIPTION_QUERY);
		// A single run covers every step from 0.5 to 4.
		IQueryDescriptor migrated = migrate(shared, "0.5", "4", Collections.singletonMap(shared.getItemId(), Collections.singletonMap("shared", "true"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("all", ((AttributeExpression) ((Term) migrated.getExpression()).getExpressions().get(0)).getAttributeIdentifier()); //$NON-NLS-1$
		// Exactly one association shows that the query was shared once, not once per step.
		assertEquals(1, migrated.getAssociations().getContents().size());
	}

	/** From 1.0 GA the old "tags" attribute of a query expression becomes the current tags property. */
	@Test
	public void migrationFrom1_0RenamesTheOldTagsAttribute() throws Exception {
		IQueryDescriptor query = storeLegacyQuery("<attributeExpression attribute=\"tags\" type=\"tags\" operator=\"is\"><value>ui</value></attributeExpression>"); //$NON-NLS-1$
		// The tags rename belongs to QueryMigrationHandler, so that handler runs separately before
		// the query is read back.
		fHost.runMigration(QueryMigrationHandler.RTC_1_0_GA, QueryMigrationHandler.RTC_2_0_M2, null, QueryMigrationHandler.class.getName());
		AttributeExpression condition = (AttributeExpression) migrate(query, "4", "4", null).getExpression(); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(IWorkItem.TAGS_PROPERTY, condition.getAttributeIdentifier());
		assertEquals("ui", condition.getValue()); //$NON-NLS-1$
	}

	/** The migration reads a similarity condition that the query service saved back from its stored form, with its texts and work item. */
	@Test
	public void migrationReadsASavedSimilarityCondition() throws Exception {
		IQueryServer queries = (IQueryServer) fHost.getService(IQueryServer.class.getName());
		IWorkItemHandle like = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.generate(), null);
		// This query is saved through the query service, so it is stored in that service's form
		// rather than as raw text.
		IQueryDescriptor query = queries.save(queries.createQuery(fProjectArea, "com.ibm.team.workitem.workItemType", "Like disk", new SimilarityExpression("disk", "full", like)), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// It is recorded here so that migrate deletes it.
		fStored.add(query);
		fHost.runMigration(QueryMigrationHandler.RTC_1_0_GA, QueryMigrationHandler.RTC_2_0_M2, null, QueryMigrationHandler.class.getName());
		SimilarityExpression condition = (SimilarityExpression) migrate(query, "4", "4", null).getExpression(); //$NON-NLS-1$ //$NON-NLS-2$
		// The three parts are joined with "|" to compare them in one assertion.
		assertEquals("disk|full|" + like.getItemId(), condition.getSummary() + '|' + condition.getContent() + '|' + condition.getItemHandle().getItemId()); //$NON-NLS-1$
	}

	/** A condition of the query service's attribute in the project area. */
	private static AttributeExpression condition(IWorkItemServer server, String attribute, AttributeOperation operation, Object value) throws Exception {
		// Unlike the class-level lookups elsewhere, this one resolves the attribute in the project
		// area with the server's auditable common.
		return new AttributeExpression(QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(fProjectArea, attribute, server.getAuditableCommon(), null), operation, value);
	}

	/** A saved query of items (project area, category), a text, a date and a similarity, and one of a text with markup characters, of the children and of the parent, find the same work items after the migration has read them back from their stored form; the first opens in the query editor. */
	@Test
	public void migratedQueryFindsTheSameWorkItems() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem pump = create(server, fProjectArea, "defect", "Pump broken"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem leak = create(server, fProjectArea, "task", "Pump leaks"); //$NON-NLS-1$ //$NON-NLS-2$
		// Its summary holds markup characters and does not start with "Pump"; it is the target of
		// the escaped text condition below.
		create(server, fProjectArea, "task", "Valve a < b & c"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemReferences references = server.resolveWorkItemReferences(leak, null);
		// Pump becomes the parent of leak; the parent link conditions below depend on this.
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(pump));
		assertTrue(server.saveWorkItem2(leak, references, null).isOK());
		Term conditions = new Term(Term.Operator.AND);
		conditions.add(condition(server, IWorkItem.PROJECT_AREA_PROPERTY, AttributeOperation.EQUALS, fProjectArea));
		conditions.add(condition(server, IWorkItem.CATEGORY_PROPERTY, AttributeOperation.EQUALS, pump.getCategory()));
		conditions.add(condition(server, IWorkItem.SUMMARY_PROPERTY, AttributeOperation.STARTS_WITH, "Pump")); //$NON-NLS-1$
		// Timestamp 0 is the epoch, so every work item passes the date condition.
		conditions.add(condition(server, IWorkItem.CREATION_DATE_PROPERTY, AttributeOperation.AFTER, new java.sql.Timestamp(0)));
		conditions.add(new SimilarityExpression("pump", null, null)); //$NON-NLS-1$
		IQueryServer queries = (IQueryServer) fHost.getService(IQueryServer.class.getName());
		IQueryDescriptor query = queries.save(queries.createQuery(fProjectArea, "com.ibm.team.workitem.workItemType", "Pumps", conditions), null); //$NON-NLS-1$ //$NON-NLS-2$
		fStored.add(query);
		QueryRepositoryService service = (QueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName());
		// Both "Pump" work items match before the migration, and the same count is expected after
		// it.
		assertEquals(2, service.count(query));
		IQueryDescriptor migrated = migrate(query, "2", "3", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, service.count(migrated));
		// the query editor opens it with its values (the project area and category as items)
		TermDTO editable = ((IDTOConversionService) fHost.getService(IDTOConversionService.class.getName())).convertQuery(migrated).getExpression();
		// Index 1 is the category condition, the second one added; the editor must show it as the
		// category's item id.
		assertEquals(pump.getCategory().getItemId().getUuidValue(), editable.getAttributeExpressions().get(1).getValues().get(0).getId());
		// a text condition's value is the XML text of what is looked for, as the query REST services give it
		for (AttributeExpression condition : new AttributeExpression[] { condition(server, IWorkItem.SUMMARY_PROPERTY, AttributeOperation.CONTAINS, XMLString.createFromPlainText("< b &").getXMLText()), //$NON-NLS-1$
				condition(server, "link:com.ibm.team.workitem.linktype.parentworkitem:s", AttributeOperation.CONTAINING, leak.getItemHandle()), //$NON-NLS-1$
				condition(server, "link:com.ibm.team.workitem.linktype.parentworkitem:t", AttributeOperation.EQUALS, pump.getItemHandle()) }) { //$NON-NLS-1$
			// The variable is reused for each condition, and every query is recorded for cleanup.
			query = queries.save(queries.createQuery(fProjectArea, "com.ibm.team.workitem.workItemType", "Marked or linked", condition), null); //$NON-NLS-1$ //$NON-NLS-2$
			fStored.add(query);
			assertEquals(1, service.count(query));
			// The attribute id is the message, naming the condition that failed. Each condition
			// must find exactly one work item after the migration.
			assertEquals(condition.getAttributeIdentifier(), 1, service.count(migrate(query, "2", "3", null))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
