package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IWorkItemServer;

/**
 * Asks the web UI redirector that the start creates for the web UI address of work item locations.
 */
public class RedirectWorkItemWebUITest extends HostTests {

	/** A work item's number with trailing text is cut to the number; a missing item leads to the welcome page with the error. */
	@Test
	public void aWorkItemLocationLeadsToItsPageAndAMissingOneToAnError() throws Exception {
		IProjectArea area = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, area, "defect", "Redirected"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemWebUIRedirector redirector = (IWorkItemWebUIRedirector) fHost.getService(IWorkItemWebUIRedirector.class.getName());
		String repo = fHost.getPublicUri();
		Location named = Location.location(URI.create(repo + "resource/itemName/com.ibm.team.workitem.WorkItem/" + workItem.getId() + "abc")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(repo + "web/projects/" + LocationUtil.encode(area.getName()) + "#action=com.ibm.team.workitem.viewWorkItem&id=" + workItem.getId(), redirector.getWebUIURI(named)); //$NON-NLS-1$ //$NON-NLS-2$

		String missing = repo + "resource/itemOid/com.ibm.team.workitem.WorkItem/" + UUID.generate().getUuidValue(); //$NON-NLS-1$
		assertEquals(repo + "web/projects/#action=com.ibm.team.workitem.viewWelcome&error=" + LocationUtil.encode("The work item was not found.") + "&url=" + LocationUtil.encode(missing), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				redirector.getWebUIURI(Location.location(URI.create(missing))));
	}

	/** A stored query's location leads to running it in its project area's web UI. */
	@Test
	public void aQueryLocationLeadsToRunningIt() throws Exception {
		IProjectArea area = projectArea(fHost);
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName("Open items"); //$NON-NLS-1$
		query.setQueryType("com.ibm.team.workitem.workItemType"); //$NON-NLS-1$
		query.setProjectArea(area);
		query.setExpression(new Term(Term.Operator.AND));
		String id = ((IQueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName())).save(query).getClientItems()[0].getItemId().getUuidValue();
		IWorkItemWebUIRedirector redirector = (IWorkItemWebUIRedirector) fHost.getService(IWorkItemWebUIRedirector.class.getName());
		String repo = fHost.getPublicUri();
		assertEquals(repo + "web/projects/" + LocationUtil.encode(area.getName()) + "#action=com.ibm.team.workitem.runSavedQuery&id=" + id, //$NON-NLS-1$ //$NON-NLS-2$
				redirector.getWebUIURI(Location.location(URI.create(repo + "resource/itemOid/com.ibm.team.workitem.QueryDescriptor/" + id)))); //$NON-NLS-1$
	}
}
