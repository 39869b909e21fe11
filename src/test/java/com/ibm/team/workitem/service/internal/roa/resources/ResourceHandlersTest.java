/*
 * Exercises the REST service's resource handlers on the started host through plain GET requests on
 * the loopback address, checking status codes and substrings of the XML, JSON and XHTML bodies.
 * Item ids in the paths come from the host's item store, which setUpClass takes once, and idOf
 * picks the first stored item of a type. The get, body and ok helpers share one path scheme: the
 * service alias, then a resource path with an extension that chooses the representation. Two tests
 * also save deliverables, a work item and an uploaded attachment on the host, so those items stay
 * in the store for any test that runs later.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IRestService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks roa's resource handlers over HTTP.
 */
public class ResourceHandlersTest extends HostTests {

	/**
	 * The host's item store, unwrapped from its proxy so that tests can select stored items by
	 * their type.
	 */
	private static ItemStore fItems;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// JUnit runs a superclass's @BeforeClass methods before this one, so any host setup done
		// there is in place when the service is looked up.
		fItems = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/" + IRestService.SERVICE_ALIAS + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String body(HttpURLConnection connection) throws Exception {
		// getInputStream throws for error statuses, so from 400 up the error stream is read; when
		// it is null the body is empty.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	private static String idOf(Class<?> type) {
		// Takes the first selected item, so a type with no stored item fails with an
		// IndexOutOfBoundsException instead of an assertion.
		return ((IItem) fItems.select(type::isInstance).get(0)).getItemId().getUuidValue();
	}

	@Test
	public void projectAreaInXmlAndJson() throws Exception {
		String id = idOf(IProjectArea.class);
		// The same id is asked for in both representations, and each body must hold the project's
		// name and a link back to its own path.
		for (String extension : new String[] { ".xml", ".json" }) { //$NON-NLS-1$ //$NON-NLS-2$
			HttpURLConnection connection = get("projectAreas/" + id + extension); //$NON-NLS-1$
			assertEquals(200, connection.getResponseCode());
			String body = body(connection);
			assertTrue(body, body.contains("Example Project")); //$NON-NLS-1$
			assertTrue(body, body.contains("projectAreas/" + id)); //$NON-NLS-1$
		}
	}

	@Test
	public void teamAreaByItsPath() throws Exception {
		HttpURLConnection connection = get("teamAreas/" + idOf(ITeamArea.class) + ".json"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, connection.getResponseCode());
		String body = body(connection);
		// JSON writes each attribute as an object of its attribute path and its value, so the
		// archived flag is matched as a whole object.
		assertTrue(body, body.contains("Example Team") && body.contains("\"archived\":{\"attribute\":\"attributes/teamArea/archived\",\"value\":false}")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok("iterations.json").contains("\"archived\":{\"attribute\":\"attributes/interval/archived\",\"value\":false}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void repositoryRootAtTheServiceRoot() throws Exception {
		// Nothing but the extension after the alias addresses the repository root itself.
		HttpURLConnection connection = get(".json"); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		String user = ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).getAuditableCommon().getUser().getItemId().getUuidValue();
		String body = body(connection);
		// The root must reference the contributor that the work item server reports as its current
		// user.
		assertTrue(body, body.contains("\"value\":\"Repository\"") && body.contains("\"authenticatedUser\":{\"attribute\":\"attributes/repository/authenticatedUser\",\"reference\":\"contributors/" + user + "\"}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void linkTypesInXmlAndJson() throws Exception {
		String parent = "linkTypes/com.ibm.team.workitem.linktype.parentworkitem"; //$NON-NLS-1$
		// The XML collection lists each link type as an element whose href is its path.
		assertTrue(ok("linkTypes.xml").contains("<linkType href=\"" + parent + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String json = ok(parent + ".json"); //$NON-NLS-1$
		assertTrue(json, json.contains("\"symmetric\":{\"attribute\":\"attributes/linkType/symmetric\",\"value\":false}")); //$NON-NLS-1$
		// An end point of a link type is a sub-resource named after its end, here the target end.
		assertTrue(ok(parent + "/targetEndPoint.xml").contains(">parent</identifier>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, get("linkTypes/nothing.json").getResponseCode()); //$NON-NLS-1$
	}

	@Test
	public void badOrUnknownIdsAnswerTheirStatus() throws Exception {
		// An id that cannot be parsed answers 400, while a well-formed id that names no project
		// area answers 404.
		assertEquals(400, get("projectAreas/a,b,c.xml").getResponseCode()); //$NON-NLS-1$
		assertEquals(404, get("projectAreas/_0000000000000000000000.json").getResponseCode()); //$NON-NLS-1$
	}

	@Test
	public void workItemsByNumberOrIdAnswerTheirStatus() throws Exception {
		// A numeric id that finds no work item answers 404, and a non-numeric one answers 400.
		assertEquals(404, get("workitems/1.json").getResponseCode()); //$NON-NLS-1$
		assertEquals(400, get("workitems/abc.xml").getResponseCode()); //$NON-NLS-1$
		HttpURLConnection connection = get("workitems.json"); //$NON-NLS-1$
		// Listing work items needs a project area, so a request without one is refused with 400
		// and a body that names the missing parameter.
		assertEquals(400, connection.getResponseCode());
		assertTrue(body(connection).contains("projectArea")); //$NON-NLS-1$
	}

	@Test
	public void projectAndTeamAreaCollections() throws Exception {
		HttpURLConnection connection = get("projectAreas.xml"); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		String body = body(connection);
		assertTrue(body, body.contains("<name attribute=\"attributes/projectArea/name\">Example Project</name>")); //$NON-NLS-1$
		connection = get("teamAreas.json"); //$NON-NLS-1$
		assertEquals(200, connection.getResponseCode());
		assertTrue(body(connection).contains("\"href\":\"teamAreas/" + idOf(ITeamArea.class) + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Fails with the path as its message unless the status is 200, then returns the body.
	 */
	private static String ok(String path) throws Exception {
		HttpURLConnection connection = get(path);
		assertEquals(path, 200, connection.getResponseCode());
		return body(connection);
	}

	@Test
	public void storedItemsListedAndAnsweredByTheirHandlers() throws Exception {
		String iteration = "iterations/" + idOf(IIteration.class), category = "categories/" + idOf(ICategory.class); //$NON-NLS-1$ //$NON-NLS-2$
		// A work item type is addressed by its id under its project area, so "defect" here stands
		// after the project area id.
		String contributor = "contributors/" + idOf(IContributor.class), type = "types/" + idOf(IProjectArea.class) + "/defect"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(ok("iterations.xml").contains("<interval href=\"" + iteration + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// XHTML renders each item as a definition list whose terms link to their attribute
		// descriptions.
		assertTrue(ok("iterations.xhtml").contains("<dl class=\"interval\"><dt><a href=\"attributes/interval/id.xhtml\">Id</a></dt><dd>release1</dd>")); //$NON-NLS-1$ //$NON-NLS-2$
		String contributors = ok("contributors.json"); //$NON-NLS-1$
		assertTrue(contributors, contributors.contains("\"userId\":{\"attribute\":\"attributes/contributor/userId\",\"value\":\"jroe\"}")); //$NON-NLS-1$
		assertTrue(ok(category + ".xml").contains("<hierarchicalName attribute=\"attributes/category/hierarchicalName\">General</hierarchicalName>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok(type + ".xhtml").contains("<dd>Defect</dd>")); //$NON-NLS-1$ //$NON-NLS-2$
		// Resolutions and states are reached through a workflow id nested under the project area.
		assertTrue(ok("workflows/" + idOf(IProjectArea.class) + "/resolving.workflow/resolutions.xml").contains("<name attribute=\"attributes/resolution/name\">Duplicate</name>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(ok("workflows/" + idOf(IProjectArea.class) + "/simple.workflow/states.json").contains("\"value\":\"closed\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(ok("attributes/workItem/links.json").contains("\"value\":\"link\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok("categories.json").contains("\"href\":\"" + category + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(ok("contributors.xml").contains("<contributor href=\"" + contributor + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(ok("types/" + idOf(IProjectArea.class) + ".json").contains("\"href\":\"" + type + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(ok("attributes/workItem.json").contains("\"href\":\"attributes/workItem/links\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Each single resource must name its own path in an href attribute of its XML.
		for (String path : new String[] { iteration, category, contributor, type, "attributes/workItem/links" }) //$NON-NLS-1$
			assertTrue(path, ok(path + ".xml").contains(" href=\"" + path + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A contributor id given under iterations answers 400: an id of another item type is a bad
		// request, not an unknown one.
		assertEquals(400, get(contributor.replace("contributors", "iterations") + ".json").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void collectionsFilteredByTheirAttributes() throws Exception {
		// An exact value keeps only the matching contributor, so the other one must be absent.
		String contributors = ok("contributors.json?userId=jroe"); //$NON-NLS-1$
		assertTrue(contributors, contributors.contains("\"value\":\"jroe\"") && !contributors.contains("\"value\":\"jdoe\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// A trailing asterisk matches by prefix, and a filter that matches nothing still answers
		// 200 with an empty collection.
		assertTrue(ok("categories.json?name=Gen*").contains("\"value\":\"General\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok("categories.json?name=Nope").contains("\"collection\":[]")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok("iterations.json?id=nope").contains("\"collection\":[]")); //$NON-NLS-1$ //$NON-NLS-2$
		// Filtering on a false archived flag keeps more than one contributor.
		String active = ok("contributors.json?archived=false"); //$NON-NLS-1$
		assertTrue(active, active.contains("\"value\":\"jroe\"") && active.contains("\"value\":\"unassigned\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void enumerationLiteralsOfTheProcessConfiguration() throws Exception {
		// An enumeration is addressed by its attribute id under the project area, and each literal
		// by its id beneath that.
		String priority = "enumerations/" + idOf(IProjectArea.class) + "/priority"; //$NON-NLS-1$ //$NON-NLS-2$
		String literals = ok(priority + ".xml"); //$NON-NLS-1$
		assertTrue(literals, literals.contains(priority + "/priority.literal.high\"") && literals.contains(priority + "/priority.literal.low\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok(priority + "/priority.literal.low.json").contains("\"name\":{\"attribute\":\"attributes/literal/name\",\"value\":\"Low\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		// an archived literal is found too (a work item may hold it); a type that is no enumeration is a bad request
		assertEquals(200, get(priority + "/priority.literal.old.json").getResponseCode()); //$NON-NLS-1$
		// An attribute that does not exist answers 404, and one that exists but is no enumeration
		// answers 400.
		assertEquals(404, get(priority.replace("priority", "nosuch") + ".json").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(400, get(priority.replace("priority", "string") + ".json").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void uploadedAttachmentAnsweredByItsHandler() throws Exception {
		// The upload goes to an attachment service path outside the REST alias, with the project
		// area as a query parameter.
		HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.rest.IAttachmentRestService/?multiple=true&projectId=" + idOf(IProjectArea.class)).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		// Enabling output turns the request into a POST; the multipart body below uses the
		// boundary XyZ declared in its content type.
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ"); //$NON-NLS-1$ //$NON-NLS-2$
		upload.getOutputStream().write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"log.txt\"\r\nContent-Type: text/plain\r\n\r\nstack trace\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		assertEquals(200, upload.getResponseCode());
		// Builds the path from the first attachment in the store, whose name must then be the
		// uploaded file name.
		String attachment = "attachments/" + idOf(IAttachment.class); //$NON-NLS-1$
		assertTrue(ok(attachment + ".xml").contains("<attachment href=\"" + attachment + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String json = ok(attachment + ".json"); //$NON-NLS-1$
		assertTrue(json.contains("\"value\":\"log.txt\"")); //$NON-NLS-1$
		assertTrue(ok("attachments.xml").contains("<attachment href=\"" + attachment + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Pulls the content reference out of the attachment's JSON so that the stored bytes can be
		// fetched by that path.
		java.util.regex.Matcher content = java.util.regex.Pattern.compile("\"reference\":\"(contents/_\\w+)\"").matcher(json); //$NON-NLS-1$
		assertTrue(json, content.find());
		HttpURLConnection download = get(content.group(1)); // the stored bytes, of the type and encoding they were stored with
		assertEquals("stack trace", body(download)); //$NON-NLS-1$
		assertTrue(download.getContentType(), download.getContentType().startsWith("text/plain")); //$NON-NLS-1$
	}

	@Test
	public void savedDeliverablesAndCommentsShowTheirValues() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = (IProjectArea) fItems.select(IProjectArea.class::isInstance).get(0);
		// The saved deliverable's modified time is what the collection's ETag is compared with
		// below.
		IDeliverable deliverable = server.saveDeliverable(server.createDeliverable(area, "1.0", null), null); //$NON-NLS-1$
		// The first ETag is read while only the first deliverable is saved.
		String tag = get("deliverables.json").getHeaderField("ETag"); //$NON-NLS-1$ //$NON-NLS-2$
		// The pause lets the second deliverable's modified time differ from the first by at least
		// a millisecond, so the two ETags can differ.
		Thread.sleep(5);
		IDeliverable second = server.saveDeliverable(server.createDeliverable(area, "2.0", null), null); //$NON-NLS-1$
		// the collection's ETag follows the latest change of its deliverables
		String latest = get("deliverables.json").getHeaderField("ETag"); //$NON-NLS-1$ //$NON-NLS-2$
		// The ETag is quoted and ends with the latest modified time in milliseconds, followed by
		// the closing quote.
		assertTrue(tag + " " + latest, tag.endsWith(deliverable.modified().getTime() + "\"") && latest.endsWith(second.modified().getTime() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String json = ok("deliverables.json"); //$NON-NLS-1$
		assertTrue(json, json.contains("\"href\":\"deliverables/" + deliverable.getItemId().getUuidValue() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json, json.contains("\"value\":\"1.0\"") && json.contains("\"value\":\"2.0\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok("deliverables.xhtml").contains("<dd>2.0</dd>")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem workItem = HostTests.create(server, area, "defect", "Crash"); //$NON-NLS-1$ //$NON-NLS-2$
		IComments comments = workItem.getComments();
		// Both comments are given the server's current user as creator, so the XML must reference
		// a contributor.
		comments.append(comments.createComment(server.getAuditableCommon().getUser(), XMLString.createFromPlainText("First"))); //$NON-NLS-1$
		comments.append(comments.createComment(server.getAuditableCommon().getUser(), XMLString.createFromPlainText("Second"))); //$NON-NLS-1$
		server.saveWorkItem2(workItem, null, null);
		// Comments are a sub-resource of a work item addressed by its number.
		String xml = ok("workitems/" + workItem.getId() + "/comments.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(xml, xml.contains(">First</summary><creator attribute=\"attributes/comment/creator\" href=\"contributors/") && xml.contains(">Second</summary>")); //$NON-NLS-1$ //$NON-NLS-2$
		// Checks only that the creation date is written out as a date value, not its exact time.
		assertTrue(xml, xml.contains("<creationDate attribute=\"attributes/comment/creationDate\">20")); //$NON-NLS-1$
	}
}
