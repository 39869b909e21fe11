package com.ibm.team.workitem.service.internal.save.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The change event of a work item save through the started host, rendered into a feed entry by the
 * declared WorkItemFeedRenderer.
 */
public class WorkItemFeedRendererTest extends HostTests {

	/** A feed request over HTTP. */
	private static String feed(String parameters) throws Exception {
		// Parameters are appended unencoded, so callers must pass URL-encoded values, such as
		// "Example+Project" for a space.
		HttpURLConnection connection = (HttpURLConnection) new URL(fHost.getPublicUri() + "service/com.ibm.team.repository.common.service.IFeedService/feed?" + parameters).openConnection(); //$NON-NLS-1$
		// A refused request returns its status code as text, such as "404", instead of a body,
		// because HttpURLConnection's getInputStream throws for 4xx and 5xx answers.
		if (connection.getResponseCode() != 200)
			return String.valueOf(connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A feed request goes to the declared feed provider that it names, which finds the change events that are rendered. */
	@Test
	public void feedRequestGoesToTheProviderItNames() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		create(server, projectArea(fHost), "defect", "Fed disk"); //$NON-NLS-1$ //$NON-NLS-2$
		create(server, projectArea(fHost), "task", "Fed screen"); //$NON-NLS-1$ //$NON-NLS-2$
		// The '&' in this summary checks the double escaping asserted below.
		IWorkItem pump = create(server, projectArea(fHost), "defect", "Fed disk & pump"); //$NON-NLS-1$ //$NON-NLS-2$
		// This keeps the last team area found. If there is none it stays null, and the request
		// then sends "team_area=null".
		String teamArea = null;
		for (com.ibm.team.process.common.IProcessArea area : ((com.ibm.team.process.service.IProcessServerService<?>) fHost.getService(com.ibm.team.process.service.IProcessServerService.class.getName())).findProcessAreas(null, null, null))
			if (area instanceof com.ibm.team.process.common.ITeamArea)
				teamArea = area.getItemId().getUuidValue();
		for (String parameters : new String[] { "ModifiedByUserFeedItemQuery&user=jdoe", "TeamFeedItemQuery&project_area=Example+Project&user=jdoe" }) { //$NON-NLS-1$ //$NON-NLS-2$
			String feed = feed("provider=com.ibm.team.workitem.service.internal." + parameters); //$NON-NLS-1$
			// The closing "</title>" stops "Fed disk & pump" from counting as the first defect's
			// title. Both providers must list the task and that defect.
			assertTrue(feed, feed.contains("Task 2: Fed screen") && feed.contains(": Fed disk</title>")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IQueryServer queries = (IQueryServer) fHost.getService(IQueryServer.class.getName());
		IQueryableAttribute summary = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(projectArea(fHost), IWorkItem.SUMMARY_PROPERTY, queries.getAuditableCommon(), null);
		// STARTS_WITH "Fed disk" matches both defects but not the task "Fed screen".
		IQueryDescriptor query = queries.save(queries.createQuery(projectArea(fHost), "com.ibm.team.workitem.workItemType", "Fed disks", new AttributeExpression(summary, AttributeOperation.STARTS_WITH, "Fed disk")), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String queryFeed = feed("provider=com.ibm.team.workitem.service.internal.feed.QueryFeedItemQuery&query=" + query.getItemId().getUuidValue()); //$NON-NLS-1$
		assertTrue(queryFeed, queryFeed.contains(": Fed disk</title>") && !queryFeed.contains("Fed screen")); //$NON-NLS-1$ //$NON-NLS-2$
		// an entry's title is HTML: the summary's XML text in it reads as the summary
		assertTrue(queryFeed, queryFeed.contains("<title type=\"html\">" + pump.getId() + " created: Fed disk &amp;amp; pump</title>")); //$NON-NLS-1$ //$NON-NLS-2$
		String teamFeed = feed("provider=com.ibm.team.workitem.service.internal.TeamFeedItemQuery&team_area=" + teamArea); // the events are the project area's //$NON-NLS-1$
		// A team area without events of its own gives an empty feed, not an error.
		assertTrue(teamFeed, teamFeed.contains("<feed") && !teamFeed.contains("<entry")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("404", feed("provider=no.such.Provider")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A work item's change of summary is in the activity feed of the summary's changes, by its linked actor, and its first save is not. */
	@Test
	public void activityFeedOfAnAttributeHasTheSavesThatChangedIt() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Noisy fan"); //$NON-NLS-1$ //$NON-NLS-2$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Noisy fan at night")); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String feed = feed("provider=com.ibm.team.workitem.service.internal.feed.WorkItemQueryProvider&c=workitem&a=summary&p=" + projectArea(fHost).getItemId().getUuidValue()); //$NON-NLS-1$
		// The creating save is left out ("created" is absent). Only the later save that changed
		// the summary is listed.
		assertTrue(feed, feed.contains("changed 'Summary' of") && feed.contains("Noisy fan at night (" + workItem.getId() + ")") && !feed.contains(" created ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The actor's HTML link appears escaped once inside the XML text.
		assertTrue(feed, feed.contains("&lt;a href=&quot;" + fHost.getPublicUri() + "users/jdoe&quot;&gt;Jane Doe&lt;/a&gt; changed")); // the actor links to its user //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The activity feed of a user's own work items has the saves of the work items that the user owns, and the one of a subscriber those of the work items it subscribes to. */
	@Test
	public void activityFeedOfAUserHasTheSavesOfItsWorkItems() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", "Loose belt"); //$NON-NLS-1$ //$NON-NLS-2$
		com.ibm.team.repository.common.IContributorHandle jroe = ((com.ibm.team.repository.common.service.IContributorService) fHost.getService(com.ibm.team.repository.common.service.IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		workItem.setOwner(jroe);
		workItem.getSubscriptions().add(jroe);
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String feed = "provider=com.ibm.team.workitem.service.internal.feed.WorkItemQueryProvider&c=workitem&p=" + projectArea(fHost).getItemId().getUuidValue(); //$NON-NLS-1$
		// The two requests differ only in r. The single save made jroe both owner and subscriber,
		// so both feeds hold the work item.
		String owned = feed(feed + "&u=jroe&r=own"), subscribed = feed(feed + "&u=jroe&r=subscription"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(owned, owned.contains("changed 'Owned By' of") && owned.contains("Loose belt (" + workItem.getId() + ")") && !owned.contains(" created ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(subscribed, subscribed.contains("Loose belt (" + workItem.getId() + ")")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The entry of a new approval links to the work item's approval of that name, the name encoded once. */
	@Test
	public void approvalEntryLinksToTheApprovalByName() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "task", "Approved screen"); //$NON-NLS-1$ //$NON-NLS-2$
		com.ibm.team.repository.common.IContributorHandle jroe = ((com.ibm.team.repository.common.service.IContributorService) fHost.getService(com.ibm.team.repository.common.service.IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		workItem.getApprovals().add(workItem.getApprovals().createApproval(workItem.getApprovals().createDescriptor(com.ibm.team.workitem.common.model.WorkItemApprovals.REVIEW_TYPE.getIdentifier(), "Step 1: design"), jroe)); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String feed = feed("provider=com.ibm.team.workitem.service.internal.feed.WorkItemQueryProvider&c=message&u=jroe&p=" + projectArea(fHost).getItemId().getUuidValue()); //$NON-NLS-1$
		// The name is URL-encoded exactly once: a space becomes '+' and ':' becomes %3A. The '&'
		// between parameters shows as &amp; because the link sits in XML. Encoding twice would
		// give %253A.
		assertTrue(feed, feed.contains("?approval=Step+1%3A+design&amp;targetPresentation=com.ibm.team.workitem.presentation.approvals")); //$NON-NLS-1$
	}

	/** Each entry tells when its change was made: the time of the save. */
	@Test
	public void entryIsUpdatedAtTheTimeOfItsSave() throws Exception {
		IWorkItem workItem = create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "task", "Timed screen"); //$NON-NLS-1$ //$NON-NLS-2$
		// With max=1 only the newest entry is rendered, so the work item just created must be
		// jdoe's latest save.
		String feed = feed("provider=com.ibm.team.workitem.service.internal.ModifiedByUserFeedItemQuery&user=jdoe&max=1"); //$NON-NLS-1$
		// Instant.toString gives an ISO-8601 UTC time, so the rendered time must match the saved
		// modified time exactly, at the same precision.
		assertTrue(feed, feed.contains("Timed screen</title><updated>" + workItem.modified().toInstant() + "</updated>")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
