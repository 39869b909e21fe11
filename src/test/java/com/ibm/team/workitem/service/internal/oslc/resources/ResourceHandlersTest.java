package com.ibm.team.workitem.service.internal.oslc.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.calm.foundation.common.linking.ILocalProjectLink;
import com.ibm.team.calm.foundation.server.internal.ILocalServicesURLProvider;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service over HTTP for the catalog and
 * for the process and planning resources of the seeded project area.
 */
public class ResourceHandlersTest extends HostTests {

	/** The status and the body of a GET of the path under the OSLC service, in OSLC 2.0 JSON. */
	private static String get(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		int status = connection.getResponseCode();
		// The status is prefixed so that callers can test startsWith("200 ") or "404 ". A null
		// error stream gives just the status and a space.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The status and the ETag of a GET of the path under the OSLC service, in OSLC 2.0 JSON, with the If-None-Match tag (none where null). */
	private static String eTag(String path, String ifNoneMatch) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		if (ifNoneMatch != null)
			connection.setRequestProperty("If-None-Match", ifNoneMatch); //$NON-NLS-1$
		// Gives "status tag". getHeaderField returns null when no ETag is sent, which reads as
		// "304 null" or "200 null".
		return connection.getResponseCode() + " " + connection.getHeaderField("ETag"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The declared local services URL provider links the project area to its service provider document. */
	@Test
	public void localProjectLinkNamesTheServiceProviderDocument() throws Exception {
		CMServicesURLProvider provider = (CMServicesURLProvider) fHost.getService(ILocalServicesURLProvider.class.getName());
		ILocalProjectLink link = provider.getLocalProjectLink(projectArea(fHost));
		assertEquals("Example Project", link.getLabel()); //$NON-NLS-1$
		assertEquals("http://127.0.0.1:" + fHost.getPort() + "/oslc/contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/workitems/services.xml", link.getTargetServicesUrl()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void categoryIsAnsweredWithItsHierarchicalNameAndUnknownOnesAreNotFound() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		ICategory category = server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0);
		String json = get("categories/" + category.getItemId().getUuidValue()); //$NON-NLS-1$
		assertTrue(json, json.startsWith("200 ") && json.contains("\"rtc_cm:hierarchicalName\":\"General\"") && json.contains("\"dcterms:title\":\"General\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An id that no category has is answered 404, not with an empty resource.
		assertTrue(get("categories/_0000aaaabbbbccccddddeeeeffff0000").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void catalogListsInitializedProjectAreasAndSavedDeliverablesAreListed() throws Exception {
		String catalog = get("catalog"); // the seeded area is initialized by the start //$NON-NLS-1$
		assertTrue(catalog, catalog.startsWith("200 ") && catalog.contains("core#ServiceProviderCatalog") && catalog.contains("\"oslc:domain\":[{\"rdf:resource\":\"http://open-services.net/ns/cm#\"}]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(catalog, catalog.contains("\"oslc:serviceProvider\":[{\"rdf:about\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/workitems/services\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String projectAreas = get("projectAreas"); //$NON-NLS-1$
		// Only the seeded area is initialized, so the count is exactly 1.
		assertTrue(projectAreas, projectAreas.contains("\"oslc:totalCount\":1") && projectAreas.contains("/projectAreas/" + projectArea(fHost).getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IDeliverable deliverable = server.saveDeliverable(server.createDeliverable(projectArea(fHost), "1.0", null), null); //$NON-NLS-1$
		String deliverables = get("deliverables"); //$NON-NLS-1$
		// Expects exactly the one deliverable saved above.
		assertTrue(deliverables, deliverables.contains("\"oslc:totalCount\":1") && deliverables.contains("Deliverable/" + deliverable.getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		// the collection's ETag follows the latest change of its items: unchanged, it is not sent again
		String tag = eTag("deliverables", null).substring(4); //$NON-NLS-1$
		// Sending the current tag back must give 304 with the same tag.
		assertEquals("304 " + tag, eTag("deliverables", tag)); //$NON-NLS-1$ //$NON-NLS-2$
		// The pause puts the second save at a later time than the first. Since the tag follows the
		// latest change, a save in the same instant could leave it unchanged.
		Thread.sleep(5);
		server.saveDeliverable(server.createDeliverable(projectArea(fHost), "2.0", null), null); //$NON-NLS-1$
		String changed = eTag("deliverables", tag); //$NON-NLS-1$
		// The new tag is quoted and differs from the one sent, so the collection is sent again
		// with 200.
		assertTrue(changed, changed.startsWith("200 \"") && !changed.equals("200 " + tag)); //$NON-NLS-1$ //$NON-NLS-2$
		String ordered = get("deliverables?oslc.orderBy=-dcterms:title&oslc.select=dcterms:title"); //$NON-NLS-1$
		// -dcterms:title orders descending, so "2.0" must come before "1.0".
		assertTrue(ordered, ordered.matches("200 .*\"2\\.0\".*\"1\\.0\".*")); //$NON-NLS-1$
	}

	@Test
	public void workItemTypeShapeDescribesItsPropertiesAndEnumerationListsItsLiterals() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		// %7B and %7D are the encoded braces of the nested property selection.
		String shape = get("shapes/workitems/" + id + "/defect?oslc.properties=oslc:property%7Boslc:name,oslc:occurs%7D"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(shape, shape.startsWith("200 ") && shape.contains("/defect/property/summary\",\"dcterms:title\":\"Summary\",\"oslc:name\":\"title\",\"oslc:occurs\":{\"rdf:resource\":\"http://open-services.net/ns/core#Zero-or-one\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		String priority = get("enumerations/" + id + "/priority"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(priority, priority.contains("/priority/priority.literal.high\"") && priority.contains("\"oslc:accessContext\":{\"rdf:resource\":\"http://127.0.0.1:")); //$NON-NLS-1$ //$NON-NLS-2$
		// Unknown enumeration and work item type names are both answered 404.
		assertTrue(get("enumerations/" + id + "/noSuchEnumeration").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(get("shapes/workitems/" + id + "/noSuchType").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void teamAreasAndTimelineAreAnswered() throws Exception {
		String teamAreas = get("teamAreas"); //$NON-NLS-1$
		assertTrue(teamAreas, teamAreas.contains("\"oslc:totalCount\":1") && teamAreas.contains("process#TeamArea")); //$NON-NLS-1$ //$NON-NLS-2$
		// Uses the first development line of the seeded area.
		String timeline = get("timelines/" + projectArea(fHost).getDevelopmentLines()[0].getItemId().getUuidValue()); //$NON-NLS-1$
		assertTrue(timeline, timeline.startsWith("200 ") && timeline.contains("process#Timeline")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void serviceProviderDescribesTheChangeRequestServicesOfTheProjectArea() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		String provider = get("contexts/" + id + "/workitems/services"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(provider, provider.startsWith("200 ") && provider.contains("\"dcterms:title\":\"Example Project\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(provider, provider.contains("/web/projects/Example%20Project")); //$NON-NLS-1$
		assertTrue(provider, provider.contains("\"dcterms:title\":\"Location for creation of Defect change requests\"")); //$NON-NLS-1$
		assertTrue(provider, provider.contains("/filters/" + id + "/openItems\"") && provider.contains("/filters/" + id + "/resolvedItems\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void iterationsAreListed() throws Exception {
		String iterations = get("iterations"); //$NON-NLS-1$
		// The listed iteration's URI ends in an id that starts with an underscore.
		assertTrue(iterations, iterations.contains("\"oslc:totalCount\":1") && iterations.contains("/iterations/_")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
