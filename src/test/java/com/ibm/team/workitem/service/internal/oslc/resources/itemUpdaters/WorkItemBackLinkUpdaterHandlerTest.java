/*
 * Tests the host's back-link updater handler and the OSLC HTTP service against defects saved in
 * the seeded project area, using the running host held in the inherited fHost field. Each test
 * saves a work item through the work item server. It then either gets a BackLinkUpdater for that
 * item from the handler, queues addLink or removeLink calls and persists them with write, or sends
 * an OSLC PUT. Results are read back with a GET of the work item resource, limited by
 * oslc.properties to a single link property. The delete test checks that deleting a work item
 * removes related-to back links to its location from the items it was linked to, while links of
 * other types to that location stay.
 */
package com.ibm.team.workitem.service.internal.oslc.resources.itemUpdaters;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.server.linking.BackLinkUpdater;
import com.ibm.team.calm.foundation.server.linking.IBackLinkUpdaterHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and has the declared back-link updater handler add and
 * remove a link from a saved work item to a resource elsewhere, as the host's back-link engine
 * asks; and sets the same link property through an OSLC PUT.
 */
public class WorkItemBackLinkUpdaterHandlerTest extends HostTests {

	private static final String RTC_CM = "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$
	private static final String RELATED_ARTIFACT = "com.ibm.team.workitem.linktype.relatedartifact.relatedArtifact"; //$NON-NLS-1$
	private static final URI TARGET = URI.create("https://elsewhere.example/rm/requirements/7"); //$NON-NLS-1$

	/**
	 * Sends the request to the path under the OSLC service as OSLC 2.0 JSON and returns the
	 * status, a space and the body, e.g. "200 {...}". For a status of 400 or more, the body is
	 * read from the error stream.
	 */
	private static String request(String method, String path, String json) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// setDoOutput must come before getOutputStream. GET calls pass null and send no body.
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	/**
	 * The oslc.properties parameter limits the answer to the related-artifact property under the
	 * rtc_cm prefix, so checks on TARGET see only that property's links.
	 */
	private static String links(IWorkItem workItem) throws Exception {
		return request("GET", "resources/" + workItem.getId() + "?oslc.properties=rtc_cm:" + RELATED_ARTIFACT, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The first category the server finds for the seeded project area. It is used when saving work
	 * items and as the filedAgainst value of PUT bodies.
	 */
	private static ICategory category() throws Exception {
		return ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0);
	}

	/**
	 * Creates a defect, files it against that category and saves it with its resolved references.
	 * The test fails unless the save status is OK.
	 */
	private static IWorkItem savedWorkItem() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(category());
		assertTrue(server.saveWorkItem2(workItem, server.resolveWorkItemReferences(workItem, null), null).isOK());
		return workItem;
	}

	/**
	 * Asks the declared handler for an updater of this work item at OSLC resource version 2.0. The
	 * tests take a new updater for each batch of changes they write.
	 */
	private static BackLinkUpdater updater(IWorkItem workItem) {
		IBackLinkUpdaterHandler handler = (IBackLinkUpdaterHandler) fHost.getService(IBackLinkUpdaterHandler.class.getName());
		return handler.create(workItem, new OSLCResourceDescription.ResourceVersion("2.0")); //$NON-NLS-1$
	}

	@Test
	public void backLinkIsAddedToTheWorkItemAndRemovedOnce() throws Exception {
		IWorkItem workItem = savedWorkItem();
		Property relatedArtifact = new Property(RTC_CM, RELATED_ARTIFACT);
		BackLinkUpdater updater = updater(workItem);
		updater.addLink(relatedArtifact, TARGET, "Requirement 7"); //$NON-NLS-1$
		updater.write();
		String links = links(workItem);
		assertTrue(links, links.contains("{\"dcterms:title\":\"Requirement 7\",\"rdf:resource\":\"" + TARGET + "\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		updater = updater(workItem);
		updater.removeLink(relatedArtifact, TARGET);
		updater.write();
		assertTrue(!links(workItem).contains(TARGET.toString()));
		// The updater whose removal was just written is asked to remove the same link again. It
		// must throw a TeamRepositoryException naming the target URI; reaching fail means it did
		// not.
		try {
			updater.removeLink(relatedArtifact, TARGET);
			fail("removed twice"); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(TARGET.toString()));
		}
	}

	@Test
	public void deletingAWorkItemRemovesItsBackLinksFromTheChangeRequestsItIsRelatedTo() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String related = "com.ibm.team.workitem.linktype.relatedChangeManagement"; //$NON-NLS-1$
		// kept and other are saved at once. deleted is saved only after it gains
		// related-change-management references to both, addressed by their OSLC resource URLs.
		IWorkItem kept = savedWorkItem(), other = savedWorkItem(), deleted = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		deleted.setCategory(category());
		com.ibm.team.workitem.common.model.IWorkItemReferences references = server.resolveWorkItemReferences(deleted, null);
		for (IWorkItem each : new IWorkItem[] { kept, other })
			references.add(com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.getLinkType(related).getTargetEndPointDescriptor(),
					com.ibm.team.links.common.factory.IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("http://127.0.0.1:" + fHost.getPort() + "/oslc/resources/" + each.getId()))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(server.saveWorkItem2(deleted, references, null).isOK());
		// the back links that the related change requests of the program's own OSLC service hold
		URI location = URI.create(fHost.getPublicUri() + "resource/itemName/com.ibm.team.workitem.WorkItem/" + deleted.getId()); //$NON-NLS-1$
		Property relatedTo = new Property(RTC_CM, related + ".related-to"), implementsRequirement = new Property(RTC_CM, "com.ibm.team.workitem.linktype.implementsRequirement.implements"); //$NON-NLS-1$ //$NON-NLS-2$
		for (IWorkItem each : new IWorkItem[] { kept, other }) {
			BackLinkUpdater updater = updater(each);
			updater.addLink(relatedTo, location, "Deleted"); //$NON-NLS-1$
			updater.addLink(relatedTo, TARGET, "Elsewhere"); //$NON-NLS-1$
			updater.addLink(implementsRequirement, location, "Deleted"); // a link of another type stays //$NON-NLS-1$
			updater.write();
		}
		// After the deletion, each related item must keep its related-to link to TARGET and lose
		// the one to the deleted location, while its implements link to that location stays. This
		// shows the cleanup matches on both property and target.
		assertTrue(server.deleteWorkItem(deleted).isOK());
		for (IWorkItem each : new IWorkItem[] { kept, other }) {
			String links = request("GET", "resources/" + each.getId() + "?oslc.properties=rtc_cm:" + relatedTo.getName(), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(links, links.contains(TARGET.toString()) && !links.contains(location.toString()));
			assertTrue(request("GET", "resources/" + each.getId() + "?oslc.properties=rtc_cm:" + implementsRequirement.getName(), null).contains(location.toString())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void onlyLinkPropertiesToResourcesByURIAreUpdated() throws Exception {
		BackLinkUpdater updater = updater(savedWorkItem());
		// Each name must make addLink throw IllegalArgumentException. Reaching fail names the
		// property that was accepted.
		for (String name : new String[] { "com.ibm.team.workitem.linktype.parentworkitem.parent", "summary" }) { // an item reference end point; no link //$NON-NLS-1$ //$NON-NLS-2$
			try {
				updater.addLink(new Property(RTC_CM, name), TARGET, null);
				fail(name);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}

	@Test
	public void linkPropertyOfAnOSLCPutReplacesTheLinks() throws Exception {
		IWorkItem workItem = savedWorkItem();
		String category = "\"rtc_cm:filedAgainst\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/categories/" + category().getItemId().getUuidValue() + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The body sets filedAgainst and gives the link property as a one-element array. A 200
		// status plus the link showing up in the following GET shows the PUT set the link.
		String put = request("PUT", "resources/" + workItem.getId(), "{" + category + ",\"rtc_cm:" + RELATED_ARTIFACT + "\":[{\"rdf:resource\":\"" + TARGET + "\"}]}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(put, put.startsWith("200 ") && links(workItem).contains("\"rdf:resource\":\"" + TARGET + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An empty array for the property removes the link again, so a PUT replaces the property's
		// whole list rather than adding to it.
		assertTrue(request("PUT", "resources/" + workItem.getId(), "{" + category + ",\"rtc_cm:" + RELATED_ARTIFACT + "\":[]}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(!links(workItem).contains(TARGET.toString()));
	}
}
