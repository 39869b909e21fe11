package com.ibm.team.workitem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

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
		// The last path segment is the id with "abc" appended, and only the leading number is
		// kept; for example, 12abc gives id=12.
		Location named = Location.location(URI.create(repo + "resource/itemName/com.ibm.team.workitem.WorkItem/" + workItem.getId() + "abc")); //$NON-NLS-1$ //$NON-NLS-2$
		// The project area's name goes into the path URL-encoded, and the work item id goes into
		// the fragment.
		assertEquals(repo + "web/projects/" + LocationUtil.encode(area.getName()) + "#action=com.ibm.team.workitem.viewWorkItem&id=" + workItem.getId(), redirector.getWebUIURI(named)); //$NON-NLS-1$ //$NON-NLS-2$

		// A fresh UUID names no stored item. The redirect goes to the welcome page carrying the
		// error text and the requested location, both encoded.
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
		// The item id comes from the first client item of the save result and appears in both the
		// location and the expected fragment.
		String id = ((IQueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName())).save(query).getClientItems()[0].getItemId().getUuidValue();
		IWorkItemWebUIRedirector redirector = (IWorkItemWebUIRedirector) fHost.getService(IWorkItemWebUIRedirector.class.getName());
		String repo = fHost.getPublicUri();
		assertEquals(repo + "web/projects/" + LocationUtil.encode(area.getName()) + "#action=com.ibm.team.workitem.runSavedQuery&id=" + id, //$NON-NLS-1$ //$NON-NLS-2$
				redirector.getWebUIURI(Location.location(URI.create(repo + "resource/itemOid/com.ibm.team.workitem.QueryDescriptor/" + id)))); //$NON-NLS-1$
	}

	/** A browser that opens a new draft's location, as OSLC answers it, is sent to the web UI's new work item with that draft. */
	@Test
	public void aDraftsLocationLeadsToANewWorkItemWithIt() throws Exception {
		IProjectArea area = projectArea(fHost);
		String repo = fHost.getPublicUri();
		HttpURLConnection post = (HttpURLConnection) new URL(repo + "oslc/contexts/" + area.getItemId().getUuidValue() + "/drafts/workitems").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		post.setRequestMethod("POST"); //$NON-NLS-1$
		post.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		post.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		post.setDoOutput(true);
		// The draft names the defect type by its OSLC type address in this project area.
		post.getOutputStream().write(("{\"dcterms:type\":{\"rdf:resource\":\"" + repo + "oslc/types/" + area.getItemId().getUuidValue() + "/defect\"},\"dcterms:title\":\"Drafted\"}").getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(201, post.getResponseCode());
		String draft = post.getHeaderField("Location"); //$NON-NLS-1$
		HttpURLConnection browse = (HttpURLConnection) new URL(draft).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		browse.setInstanceFollowRedirects(false);
		// Accept text/html makes this a browser request, which is what gets the redirect.
		browse.setRequestProperty("Accept", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(302, browse.getResponseCode());
		String webUI = browse.getHeaderField("Location"); //$NON-NLS-1$
		// The ts value is not pinned; only the prefix and the draftId are checked.
		assertTrue(webUI, webUI.startsWith(repo + "web/projects/" + LocationUtil.encode(area.getName()) + "#action=com.ibm.team.workitem.newWorkItem&ts=") //$NON-NLS-1$ //$NON-NLS-2$
				&& webUI.endsWith("&draftId=" + draft.substring(draft.indexOf("draftId=") + 8))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
