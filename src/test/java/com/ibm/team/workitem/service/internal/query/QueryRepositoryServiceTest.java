package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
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
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Saves, finds and deletes stored work item queries through the query service that the start creates.
 */
public class QueryRepositoryServiceTest {

	private static final String WORK_ITEM_QUERY = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$
	private static final String PREDEFINED = "<plugin><extension point=\"com.ibm.team.workitem.service.predefinedQuery\"><query id=\"q.open\" name=\"Open defects\" tags=\"mine\"/></extension></plugin>"; //$NON-NLS-1$
	private static final RegistryContributor QUERIES = new RegistryContributor("h.queries", "test.queries", null, null); //$NON-NLS-1$ //$NON-NLS-2$
	private static HostMain fHost;
	private static QueryRepositoryService fService;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
		// one predefined query contributed as input, to the registry that the project's readers read
		RegistryFactory.getRegistry().addContribution(new ByteArrayInputStream(PREDEFINED.getBytes(StandardCharsets.UTF_8)), QUERIES, false, QUERIES.getName(), null, null);
		fService = (QueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName());
	}

	@AfterClass
	public static void stopHost() throws Exception {
		for (IExtension extension : RegistryFactory.getRegistry().getExtensions(QUERIES.getName()))
			RegistryFactory.getRegistry().removeExtension(extension, null);
		fHost.stop();
	}

	private static IProjectArea projectArea() {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		for (IProcessArea area : process.findProcessAreas(null, null, null))
			if (area instanceof IProjectArea)
				return (IProjectArea) area;
		throw new AssertionError("no project area in the seed"); //$NON-NLS-1$
	}

	private static IQueryDescriptor query(String name) {
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName(name);
		query.setQueryType(WORK_ITEM_QUERY);
		query.setProjectArea(projectArea());
		query.setExpression(new Term(Term.Operator.AND));
		return query;
	}

	private static int personalQueries() throws TeamRepositoryException {
		IItemQueryPage page = fService.findPersonalQueries(projectArea(), fService.getAuthenticatedContributor(), WORK_ITEM_QUERY);
		return page.getItemHandles().size();
	}

	@Test
	public void savedQueryIsFoundAndDeleted() throws Exception {
		int before = personalQueries();
		IQueryDescriptor saved = (IQueryDescriptor) fService.save(query("Disk defects")).getClientItems()[0]; //$NON-NLS-1$
		assertTrue(fService.getAuthenticatedContributor().sameItemId(saved.getCreator()));
		assertEquals(before + 1, personalQueries());
		fService.delete((IQueryDescriptorHandle) saved.getItemHandle());
		assertEquals(before, personalQueries());
	}

	@Test
	public void storedQueryFindsMatchingWorkItemsAndCountsThemByGroup() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		IWorkItemType type = server.findWorkItemType(projectArea(), "defect", null); //$NON-NLS-1$
		for (String summary : new String[] { "Disk full", "Disk slow", "Screen dark" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IWorkItem workItem = server.createWorkItem2(type);
			workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
			items.saveItem(workItem);
		}
		IQueryDescriptor query = query("Disk items"); //$NON-NLS-1$
		IQueryableAttribute summary = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(projectArea(), IWorkItem.SUMMARY_PROPERTY, server.getAuditableCommon(), null);
		query.setExpression(new AttributeExpression(summary, AttributeOperation.STARTS_WITH, "Disk")); //$NON-NLS-1$
		IQueryDescriptor saved = (IQueryDescriptor) fService.save(query).getClientItems()[0];
		ResultPage page = fService.fetchQueryResults(saved, 0, 10, 0);
		assertEquals(2, page.getTotal());
		assertEquals(2, page.getResults().size());
		// the data rows of the stored query grouped by an attribute: a group per value; the unset value's group is counted apart
		assertEquals("[Disk full=1, Disk slow=1]", groups(saved, IWorkItem.SUMMARY_PROPERTY)); //$NON-NLS-1$
		assertEquals("[null=2]", groups(saved, IWorkItem.CATEGORY_PROPERTY)); //$NON-NLS-1$
	}

	private static String groups(IQueryDescriptor query, String attribute) throws TeamRepositoryException {
		List<String> groups = new ArrayList<String>();
		for (IGroupCount count : fService.fetchGroupCounts(query, attribute))
			groups.add(count.getKey() + "=" + count.getCount()); //$NON-NLS-1$
		Collections.sort(groups);
		return groups.toString();
	}

	@Test
	public void predefinedQueryIsCreatedOnceAndCannotBeDeleted() throws Exception {
		IAuditableServer auditable = (IAuditableServer) fHost.getService(IAuditableServer.class.getName());
		PredefinedQueryRegistry.synchronizeQueries2(auditable, projectArea(), null);
		PredefinedQueryRegistry.synchronizeQueries2(auditable, projectArea(), null);
		IItemQueryPage page = fService.findSharedQueries(projectArea(), new IAuditableHandle[] { projectArea() }, WORK_ITEM_QUERY);
		assertEquals(1, page.getItemHandles().size());
		IQueryDescriptor predefined = (IQueryDescriptor) auditable.resolveAuditable((IQueryDescriptorHandle) page.getItemHandles().get(0), IQueryDescriptor.FULL_PROFILE, null);
		assertEquals("Open defects", predefined.getName()); //$NON-NLS-1$
		try {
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
		noArea.setProjectArea(null);
		for (IQueryDescriptor query : new IQueryDescriptor[] { noName, noArea }) {
			try {
				fService.save(query);
				fail();
			} catch (TeamRepositoryException e) {
				// refused
			}
		}
	}
}
