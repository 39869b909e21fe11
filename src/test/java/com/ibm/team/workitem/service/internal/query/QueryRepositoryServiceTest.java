/*
 * Exercises the work item query services against a host started once for the whole class. The
 * class setup contributes one predefined query to the extension registry and saves three defects:
 * "Disk full" and "Disk slow" with the high priority literal, and "Screen dark" with the low one.
 * Tests build descriptors through query or diskQuery and save them through either the repository
 * service or the query server. They then check what finds, counts, group counts and result tokens
 * return. The host, services and work item ids are static and shared, and most tests leave their
 * saved queries stored, so query counts are compared before and after or narrowed by area and tag.
 */
package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Saves, finds and deletes stored work item queries through the query service that the start creates.
 */
public class QueryRepositoryServiceTest {

	/**
	 * Query type set on each descriptor built here and passed to every find below, so the finds
	 * only see queries of this type.
	 */
	private static final String WORK_ITEM_QUERY = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$
	/**
	 * One query, q.open, named "Open defects" and tagged mine, whose only condition is that the
	 * summary starts with "Disk"; once synchronized it matches the same two work items as
	 * diskQuery.
	 */
	private static final String PREDEFINED = "<plugin><extension point=\"com.ibm.team.workitem.service.predefinedQuery\"><query id=\"q.open\" name=\"Open defects\" tags=\"mine\"><attributeExpression attribute=\"summary\" type=\"mediumHtml\" operator=\"starts with\"><value value=\"Disk\"/></attributeExpression></query></extension></plugin>"; //$NON-NLS-1$
	/**
	 * Identifier of the priority literal given to both "Disk" work items.
	 */
	private static final String HIGH = "priority.literal.high"; //$NON-NLS-1$
	/**
	 * Contributor under whose name the predefined query is added in startHost and whose extensions
	 * stopHost removes again.
	 */
	private static final RegistryContributor QUERIES = new RegistryContributor("h.queries", "test.queries", null, null); //$NON-NLS-1$ //$NON-NLS-2$
	private static HostMain fHost;
	private static QueryRepositoryService fService;
	private static IQueryServer fQueries;
	private static final List<UUID> fWorkItems = new ArrayList<UUID>();

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = HostTests.start();
		// one predefined query contributed as input, to the registry that the project's readers read
		RegistryFactory.getRegistry().addContribution(new ByteArrayInputStream(PREDEFINED.getBytes(StandardCharsets.UTF_8)), QUERIES, false, QUERIES.getName(), null, null);
		fService = (QueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName());
		fQueries = (IQueryServer) fHost.getService(IQueryServer.class.getName());
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		IWorkItemType type = server.findWorkItemType(HostTests.projectArea(fHost), "defect", null); //$NON-NLS-1$
		for (String summary : new String[] { "Disk full", "Disk slow", "Screen dark" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IWorkItem workItem = server.createWorkItem2(type);
			workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
			// The priority follows the summary: both "Disk" items get HIGH and "Screen dark" gets
			// the low literal, which the priority group and the count of 2 in
			// storedQueryFindsMatchingWorkItemsAndCountsThemByGroup rely on.
			workItem.setValue(server.findAttribute(type.getProjectArea(), IWorkItem.PRIORITY_PROPERTY, null), Identifier.create(ILiteral.class, summary.startsWith("Disk") ? HIGH : "priority.literal.low")); //$NON-NLS-1$ //$NON-NLS-2$
			items.saveItem(workItem);
			// Ids are recorded after the save in loop order, so index 0 is Disk full, 1 is Disk
			// slow and 2 is Screen dark.
			fWorkItems.add(workItem.getItemId());
		}
	}

	@AfterClass
	public static void stopHost() throws Exception {
		// Takes out every extension under the contributor's name before the host stops, so the
		// predefined query does not stay in the shared registry after this class.
		for (IExtension extension : RegistryFactory.getRegistry().getExtensions(QUERIES.getName()))
			RegistryFactory.getRegistry().removeExtension(extension, null);
		fHost.stop();
	}

	/**
	 * Builds an unsaved descriptor in the project area with an empty AND term, that is with no
	 * conditions; the name may be null, which queryWithoutNameOrProjectAreaIsRefused uses.
	 */
	private static IQueryDescriptor query(String name) {
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName(name);
		query.setQueryType(WORK_ITEM_QUERY);
		query.setProjectArea(HostTests.projectArea(fHost));
		query.setExpression(new Term(Term.Operator.AND));
		return query;
	}

	/**
	 * Counts the handles on the page of personal queries the authenticated contributor has in the
	 * project area.
	 */
	private static int personalQueries() throws TeamRepositoryException {
		IItemQueryPage page = fService.findPersonalQueries(HostTests.projectArea(fHost), fService.getAuthenticatedContributor(), WORK_ITEM_QUERY);
		return page.getItemHandles().size();
	}

	@Test
	public void savedQueryIsFoundAndDeleted() throws Exception {
		// The count is taken first because other tests may already have saved personal queries in
		// the shared host.
		int before = personalQueries();
		// save hands back the stored copy as its first client item; query() sets no creator, so
		// the next assertion checks that the save filled it in from the authenticated contributor.
		IQueryDescriptor saved = (IQueryDescriptor) fService.save(query("Disk defects")).getClientItems()[0]; //$NON-NLS-1$
		assertTrue(fService.getAuthenticatedContributor().sameItemId(saved.getCreator()));
		assertEquals(before + 1, personalQueries());
		// Deleting by the saved handle brings the count back to where it started.
		fService.delete((IQueryDescriptorHandle) saved.getItemHandle());
		assertEquals(before, personalQueries());
	}

	/** A saved query of the work items whose summary starts with "Disk". */
	private static IQueryDescriptor diskQuery(String name) throws TeamRepositoryException {
		// Replaces the empty term of query(name) with one condition, summary starts with "Disk",
		// which of the three work items matches Disk full and Disk slow.
		IQueryDescriptor query = query(name);
		IQueryableAttribute summary = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(HostTests.projectArea(fHost), IWorkItem.SUMMARY_PROPERTY, fQueries.getAuditableCommon(), null);
		query.setExpression(new AttributeExpression(summary, AttributeOperation.STARTS_WITH, "Disk")); //$NON-NLS-1$
		return (IQueryDescriptor) fService.save(query).getClientItems()[0];
	}

	@Test
	public void storedQueryFindsMatchingWorkItemsAndCountsThemByGroup() throws Exception {
		IQueryDescriptor saved = diskQuery("Disk items"); //$NON-NLS-1$
		// The fetched page must hold both matches and report them as its total; count must give
		// the same 2.
		ResultPage page = fService.fetchQueryResults(saved, 0, 10, 0);
		assertEquals(2, page.getTotal());
		assertEquals(2, page.getResults().size());
		assertEquals(2, fService.count(saved));
		// the data rows of the stored query grouped by an attribute: a group per value; the unset value's group is counted apart
		assertEquals("[Disk full=1, Disk slow=1]", groups(Arrays.asList(fService.fetchGroupCounts(saved, IWorkItem.SUMMARY_PROPERTY)))); //$NON-NLS-1$
		// startHost never sets a category, so both matches fall into one group whose key prints as
		// null.
		assertEquals("[null=2]", groups(Arrays.asList(fService.fetchGroupCounts(saved, IWorkItem.CATEGORY_PROPERTY)))); //$NON-NLS-1$
		// a condition on an enumeration value, its literal's identifier stored as text
		IQueryDescriptor high = query("High priority"); //$NON-NLS-1$
		// This query is saved through the query server rather than the repository service, and it
		// counts the two Disk items.
		high.setExpression(new AttributeExpression(QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(HostTests.projectArea(fHost), IWorkItem.PRIORITY_PROPERTY, fQueries.getAuditableCommon(), null), AttributeOperation.EQUALS, Identifier.create(ILiteral.class, HIGH)));
		assertEquals(2, fService.count(fQueries.save(high, null)));
		// Grouping the Disk query by priority gives a single group keyed by the HIGH literal
		// identifier.
		assertEquals("[" + HIGH + "=2]", groups(Arrays.asList(fService.fetchGroupCounts(saved, IWorkItem.PRIORITY_PROPERTY)))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Renders each group as key=count, where a null key prints as "null" through string
	 * concatenation, and sorts the strings so assertions compare a fixed order.
	 */
	private static String groups(List<IGroupCount> counts) {
		List<String> groups = new ArrayList<String>();
		for (IGroupCount count : counts)
			groups.add(count.getKey() + "=" + count.getCount()); //$NON-NLS-1$
		Collections.sort(groups);
		return groups.toString();
	}

	/** Given work items are grouped by value; those with the value unset make up the rest. */
	@Test
	public void givenWorkItemsAreCountedByGroup() throws Exception {
		// Only items 0 and 2 are passed, so Disk slow gets no group.
		assertEquals("[Disk full=1, Screen dark=1]", groups(fQueries.getWorkItemGroupCounts(HostTests.projectArea(fHost), IWorkItem.SUMMARY_PROPERTY, Arrays.asList(fWorkItems.get(0), fWorkItems.get(2))))); //$NON-NLS-1$
		assertEquals("[null=3]", groups(fQueries.getWorkItemGroupCounts(HostTests.projectArea(fHost), IWorkItem.CATEGORY_PROPERTY, fWorkItems))); //$NON-NLS-1$
	}

	@Test
	public void resultsAreReadAgainByTheirToken() throws Exception {
		// The token of the resolved Disk results is enough to fetch the same results again without
		// the descriptor.
		UUID token = fQueries.getResolvedQueryResults(diskQuery("Disk items by token"), IWorkItem.FULL_PROFILE).getToken(null); //$NON-NLS-1$
		List<String> summaries = new ArrayList<String>();
		// Only the first page is read, and the summaries are sorted because result order is not
		// asserted.
		for (IResolvedResult<IWorkItem> result : fQueries.getResolvedResultsByToken(token, IWorkItem.FULL_PROFILE).nextPage(null))
			summaries.add(result.getItem().getHTMLSummary().getPlainText());
		Collections.sort(summaries);
		assertEquals("[Disk full, Disk slow]", summaries.toString()); //$NON-NLS-1$
	}

	/**
	 * Keeps the order the service returns; the assertions only compare lists of at most one name.
	 */
	private static String names(List<IQueryDescriptor> queries) {
		List<String> names = new ArrayList<String>();
		for (IQueryDescriptor query : queries)
			names.add(query.getName());
		return names.toString();
	}

	/** The owner's internal queries of the project area, with the tag that createInternalQuery gives. */
	private static String internalQueries() throws TeamRepositoryException {
		// The internal-query tag filter keeps ordinary queries saved by other tests out of the
		// list.
		return names(fQueries.findPersonalQueries2(fService.getAuthenticatedContributor(), HostTests.projectArea(fHost), WORK_ITEM_QUERY, Collections.singletonList("com.ibm.team.qp.internalQuery"), true, IQueryDescriptor.FULL_PROFILE, null)); //$NON-NLS-1$
	}

	/** An internal query saved without a project area is kept apart from those of the project area. */
	@Test
	public void internalQueryIsSavedFoundAndDeleted() throws Exception {
		IQueryDescriptor planned = fQueries.createInternalQuery(WORK_ITEM_QUERY, "Planned", new Term(Term.Operator.AND)); //$NON-NLS-1$
		// Planned gets the project area before saving, while Anywhere at the next save has none,
		// so only Planned appears in internalQueries.
		planned.setProjectArea(HostTests.projectArea(fHost));
		planned = fQueries.saveInternalQuery(planned, null);
		fQueries.saveInternalQuery(fQueries.createInternalQuery(WORK_ITEM_QUERY, "Anywhere", new Term(Term.Operator.AND)), null); //$NON-NLS-1$
		assertEquals("[Planned]", internalQueries()); //$NON-NLS-1$
		fQueries.deleteInternalQuery((IQueryDescriptorHandle) planned.getItemHandle(), null);
		assertEquals("[]", internalQueries()); //$NON-NLS-1$
	}

	@Test
	public void internalOperationsRefuseOtherQueries() throws Exception {
		// Saved as an ordinary query so that its handle can be passed to deleteInternalQuery
		// below.
		IQueryDescriptor other = fQueries.save(query("Not internal"), null); //$NON-NLS-1$
		try {
			// query() builds an ordinary descriptor, so saveInternalQuery must fail with a message
			// naming the query.
			fQueries.saveInternalQuery(query("Not internal either"), null); //$NON-NLS-1$
			fail();
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Not internal either is not an internal query")); //$NON-NLS-1$
		}
		try {
			// Deleting an ordinary stored query through the internal path is refused the same way,
			// with its name in the message.
			fQueries.deleteInternalQuery((IQueryDescriptorHandle) other.getItemHandle(), null);
			fail();
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Not internal is not an internal query")); //$NON-NLS-1$
		}
	}

	/** Shared queries are found by the areas they are shared with and by their tags. */
	@Test
	public void sharedQueryIsFoundByTargetAndTag() throws Exception {
		// The loop keeps the last team area that findProcessAreas returns; the test needs just one
		// to share the query with.
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		ITeamArea teamArea = null;
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof ITeamArea)
				teamArea = (ITeamArea) area;
		IQueryDescriptor query = query("Team disk items"); //$NON-NLS-1$
		query.getAssociations().associate(query.getAssociations().createAssociation(teamArea));
		// The single tag disk is stored as a separated string.
		query.setTags(new SeparatedStringList(Arrays.asList("disk")).getSeparatedString()); //$NON-NLS-1$
		fQueries.save(query, null);
		// The query is found when both the team area and the tag match; the same find with the tag
		// screen finds nothing.
		assertEquals("[Team disk items]", names(fQueries.findSharedQueries2(Collections.singletonList(teamArea), HostTests.projectArea(fHost), WORK_ITEM_QUERY, Collections.singletonList("disk"), false, IQueryDescriptor.FULL_PROFILE, null))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[]", names(fQueries.findSharedQueries2(Collections.singletonList(teamArea), HostTests.projectArea(fHost), WORK_ITEM_QUERY, Collections.singletonList("screen"), false, IQueryDescriptor.FULL_PROFILE, null))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void predefinedQueryIsCreatedOnceAndCannotBeDeleted() throws Exception {
		IAuditableServer auditable = (IAuditableServer) fHost.getService(IAuditableServer.class.getName());
		// Synchronizing twice checks that the second run adds no copy of the predefined query.
		PredefinedQueryRegistry.synchronizeQueries2(auditable, HostTests.projectArea(fHost), null);
		PredefinedQueryRegistry.synchronizeQueries2(auditable, HostTests.projectArea(fHost), null);
		// The find targets the project area itself, and exactly one query may be shared with it.
		IItemQueryPage page = fService.findSharedQueries(HostTests.projectArea(fHost), new IAuditableHandle[] { HostTests.projectArea(fHost) }, WORK_ITEM_QUERY);
		assertEquals(1, page.getItemHandles().size());
		IQueryDescriptor predefined = auditable.resolveAuditable((IQueryDescriptorHandle) page.getItemHandles().get(0), IQueryDescriptor.FULL_PROFILE, null);
		assertEquals("Open defects", predefined.getName()); //$NON-NLS-1$
		// The contributed summary condition matches Disk full and Disk slow.
		assertEquals(2, fService.count(predefined)); // its condition holds
		try {
			// Only PermissionDeniedException is accepted; any other exception leaves the method
			// and fails the test.
			fService.delete((IQueryDescriptorHandle) predefined.getItemHandle());
			fail();
		} catch (PermissionDeniedException e) {
			// predefined queries stay
		}
	}

	@Test
	public void queryWithoutNameOrProjectAreaIsRefused() throws Exception {
		IQueryDescriptor noName = query(null);
		IQueryDescriptor noArea = query("No area"); //$NON-NLS-1$
		// noArea has the project area cleared after query() set it, while noName keeps the area
		// but has no name.
		noArea.setProjectArea(null);
		for (IQueryDescriptor query : new IQueryDescriptor[] { noName, noArea }) {
			try {
				// Each save must throw a TeamRepositoryException; reaching fail() means an
				// incomplete query was stored.
				fService.save(query);
				fail();
			} catch (TeamRepositoryException e) {
				// refused
			}
		}
	}
}
