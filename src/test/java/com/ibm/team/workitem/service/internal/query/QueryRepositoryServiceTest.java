package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

/**
 * Saves, finds and deletes stored work item queries through the query service that the start creates.
 */
public class QueryRepositoryServiceTest {

	private static final String WORK_ITEM_QUERY = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$
	private static HostMain fHost;
	private static QueryRepositoryService fService;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
		fService = (QueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName());
	}

	@AfterClass
	public static void stopHost() throws Exception {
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
