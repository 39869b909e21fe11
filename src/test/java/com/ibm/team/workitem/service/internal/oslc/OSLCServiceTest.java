package com.ibm.team.workitem.service.internal.oslc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service over HTTP.
 */
public class OSLCServiceTest extends HostTests {

	/**
	 * Answers only the status code. No body is sent and the response body is never read.
	 */
	private static int status(String method, String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		return connection.getResponseCode();
	}

	/** The status and body of a GET, asking for the media type in the given OSLC version (null: none). */
	private static String get(String accept, String version, String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", accept); //$NON-NLS-1$
		if (version != null)
			connection.setRequestProperty("OSLC-Core-Version", version); //$NON-NLS-1$
		int status = connection.getResponseCode();
		// Statuses of 400 and above are read from the error stream, which may be null. The answer
		// is then only the status and a space. Callers test for "404 " and similar, so that space
		// matters.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String collection() throws Exception {
		// The project area's work item collection, relative to the service path.
		return "contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/workitems"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The path of a saved defect with that title; a note is then stored as its severity.note (past the save's e-signature advisor). */
	private static String saveWorkItem(String title, String note) throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText(title));
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		if (note != null) {
			IWorkItem copy = (IWorkItem) server.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy();
			copy.setValue(server.findAttribute(projectArea(fHost), "severity.note", null), note); //$NON-NLS-1$
			((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(copy);
		}
		// Several tests strip "resources/" from this path to get back the numeric id.
		return "resources/" + workItem.getId(); //$NON-NLS-1$
	}

	@Test
	public void errorIsAnsweredInTheRequestedRepresentation() throws Exception {
		// With no OSLC-Core-Version header, the error comes in the 1.0 JSON form (oslc_cm:status,
		// spaced). The message echoes the path.
		String json1 = get("application/json", null, "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json1, json1.startsWith("404 ") && json1.contains("\"oslc_cm:status\" : 404") && json1.contains("not found: nothing/here")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// With version 2.0, the same error is oslc:statusCode, together with the oslc prefix.
		String json2 = get("application/json", "2.0", "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(json2, json2.contains("\"oslc:statusCode\":404") && json2.contains("\"oslc:prefixes\":{\"oslc\":\"http://open-services.net/ns/core#\"}")); //$NON-NLS-1$ //$NON-NLS-2$
		String rdf = get("application/rdf+xml", null, "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(rdf, rdf.contains("<oslc:statusCode>404</oslc:statusCode>") && rdf.contains("rdf:resource=\"http://open-services.net/ns/core#Error\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String turtle = get("text/turtle", null, "nothing/here"); //$NON-NLS-1$ //$NON-NLS-2$
		// Turtle pads the "a" after the subject with spaces, and the assertion depends on that
		// exact padding.
		assertTrue(turtle, turtle.contains("a       oslc:Error")); //$NON-NLS-1$
	}

	@Test
	public void workItemQueryIsParsedAndRun() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		// The trailing "?" lets each query string be appended directly.
		String collection = "contexts/" + projectArea.getItemId().getUuidValue() + "/workitems?"; //$NON-NLS-1$ //$NON-NLS-2$
		// %3C and %3E are the angle brackets around the namespace, %23 is its '#', %3D is '=' and
		// %22 the quotes. The prefix x is declared by the query itself.
		String none = get("application/json", "2.0", collection + "oslc.prefix=x=%3Chttp://x%23%3E&oslc.where=x:summary%3D%22None%22&oslc.select=dcterms:title&oslc.orderBy=-x:id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(none, none.startsWith("200 ") && none.contains("\"oslc:totalCount\":0") && none.contains("/workitems\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String xml = get("application/xml", null, collection + "oslc_cm.query=dcterms:title%3D%22None%22"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(xml, xml.startsWith("200 ") && xml.contains(":Collection ") && xml.contains("totalCount=\"0\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A where clause cut off after "=" is a syntax error and answers 400.
		String bad = get("application/json", "2.0", collection + "oslc.where=dcterms:title%3D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(bad, bad.startsWith("400 ") && bad.contains("Unexpected symbol")); //$NON-NLS-1$ //$NON-NLS-2$
		// An orderBy term must start with + or -. Without either, it is refused with the parser's
		// message.
		String unsigned = get("application/json", "2.0", collection + "oslc.orderBy=dcterms:title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(unsigned, unsigned.startsWith("400 ") && unsigned.contains("Expected [{] but found null.")); //$NON-NLS-1$ //$NON-NLS-2$
		// a property that the work item has not is refused, in OSLC 2.0 and 1.0
		for (String nosuch : new String[] { "oslc.where=dcterms:nosuch%3D%22x%22", "oslc.where=rtc_cm:nosuch%3D%22x%22", "oslc_cm.query=dc:nosuch%3D%22x%22" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String unknown = get("application/json", nosuch.startsWith("oslc.") ? "2.0" : null, collection + nosuch); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(unknown, unknown.startsWith("400 ") && unknown.contains("nosuch")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// OSLC 1.0: bodies and queries with the dc: prefix that its documents write; a query without a limit answers all
		String category = "http://127.0.0.1:" + fHost.getPort() + "/resource/itemOid/com.ibm.team.workitem.Category/" + ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
		// Creates three work items titled "Limit run": the first a task, the other two defects.
		// Each POST must answer 201.
		for (int i = 0; i < 3; i++) {
			// These POSTs go to the /oslc/ path rather than /service/ plus the interface name.
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/oslc/" + collection() + (i == 0 ? "/task" : "/defect")).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			post.setRequestMethod("POST"); //$NON-NLS-1$
			post.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			post.setDoOutput(true);
			post.getOutputStream().write(("{\"dc:title\":\"Limit run\",\"rtc_cm:filedAgainst\":{\"rdf:resource\":\"" + category + "\"}}").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(201, post.getResponseCode());
		}
		String query = collection + "oslc_cm.query=dc:title%3D%22Limit%20run%22&oslc_cm.properties=dc:title,dc:type"; //$NON-NLS-1$
		String all = get("application/json", null, query); //$NON-NLS-1$
		// Splitting on the title with limit -1 gives one part more than there are matches: 4 parts
		// for 3 titles. The -1 keeps a trailing empty part, so a match at the very end still
		// counts.
		assertTrue(all, all.contains("\"oslc_cm:totalCount\":3") && all.split("\"dc:title\":\"Limit run\"", -1).length == 4); //$NON-NLS-1$ //$NON-NLS-2$
		// "/limit=2" is placed right after the closing quote of the query value and cuts the
		// answer to 2 items, which is 3 parts.
		String two = get("application/json", null, query.replace("%22&", "%22/limit=2&")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(two, two.split("\"dc:title\":\"Limit run\"", -1).length == 3); //$NON-NLS-1$
		// each writes its own work item type, once; dc:type selects by the type's id
		String types = "/oslc/types/" + projectArea.getItemId().getUuidValue() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		// Two defects and one task. Each work item writes the reference to its own type exactly
		// once.
		assertTrue(all, all.split(types + "defect\"", -1).length == 3 && all.split(types + "task\"", -1).length == 2); //$NON-NLS-1$ //$NON-NLS-2$
		// dc:type="task" selects by the type's id, so only the one task is found.
		String task = get("application/json", "1.0", query.replace("%22&", "%22%20and%20dc:type%3D%22task%22&")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(task, task.contains("\"oslc_cm:totalCount\":1")); //$NON-NLS-1$
		// The task's id is cut from its WorkItem location in the answer and fetched as
		// "<id>.json".
		String document = get("application/json", "1.0", "resources/" + task.replaceAll("(?s).*/com.ibm.team.workitem.WorkItem/(\\d+)\".*", "$1") + ".json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The document holds dc:type once, as a resource reference to the type.
		assertTrue(document, document.split("\"dc:type\"", -1).length == 2 && document.contains("\"dc:type\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + types + "task\"}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A partial update in the OSLC 1.0 media type, whose body names no charset, with oslc_cm.properties: its title is read as UTF-8 and saved. */
	@Test
	public void partialUpdateInTheOSLC10MediaTypeSavesItsTitle() throws Exception {
		String path = saveWorkItem("Plain title", null); //$NON-NLS-1$
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/oslc/" + path + "?oslc_cm.properties=dc:title").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put.setRequestMethod("PUT"); //$NON-NLS-1$
		// The OSLC 1.0 change request media type carries no charset parameter. The body is still
		// read as UTF-8, so "ü" and "ß" come back intact.
		put.setRequestProperty("Content-Type", "application/x-oslc-cm-change-request+json"); //$NON-NLS-1$ //$NON-NLS-2$
		put.setDoOutput(true);
		put.getOutputStream().write("{\"dc:title\":\"Gr\u00fc\u00dfe\"}".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		assertEquals(200, put.getResponseCode());
		String json = get("application/json", null, path); //$NON-NLS-1$
		assertTrue(json, json.contains("\"dc:title\":\"Gr\u00fc\u00dfe\"")); //$NON-NLS-1$
	}

	@Test
	public void savedWorkItemIsAnsweredAsOSLCJSON20WithItsTitle() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on start")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String json = get("application/json", "2.0", "resources/" + workItem.getId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(json, json.startsWith("200 ") && json.contains("\"dcterms:title\":\"Crash on start\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String base = "http://127.0.0.1:" + fHost.getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		// rdf:about is the location under /service/ where the request was sent.
		assertTrue(json, json.contains("\"rdf:about\":\"" + base + "service/" + IOSLCService.class.getName() + "/resources/" + workItem.getId() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The user who saved the work item is the first of its subscribers.
		assertTrue(json, json.contains("\"rtc_ext:subscriptions\":[{\"rdf:resource\":\"" + base + "users/jdoe\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// and the values that the work item resource computes, for it and a resolved one, in JSON 2.0 and RDF
		IWorkItem resolved = (IWorkItem) server.findWorkItemById(Integer.parseInt(saveWorkItem("Fixed", null).substring("resources/".length())), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		resolved.setState2(Identifier.create(IState.class, "simple.state.resolved")); //$NON-NLS-1$
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(resolved);
		String fixed = get("application/json", "2.0", "resources/" + resolved.getId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Each row holds the answer, the id, the status name and the expected oslc_cm:closed. The
		// properties are asserted adjacent and in this exact order.
		for (String[] each : new String[][] { { json, String.valueOf(workItem.getId()), "Open", "false" }, { fixed, String.valueOf(resolved.getId()), "Resolved", "true" } }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(each[0], each[0].contains("\"rtc_cm:shortName\":\"Defect " + each[1] + "\",\"rtc_cm:statusName\":\"" + each[2] + "\",\"rtc_cm:typeName\":\"Defect\",\"oslc_cm:closed\":" + each[3]) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					&& each[0].contains("\"oslc:serviceProvider\":{\"rdf:resource\":\"" + base + "oslc/contexts/" + projectArea.getItemId().getUuidValue() + "/workitems/services\"}") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& each[0].contains("\"oslc:shortId\":" + each[1] + ",")); //$NON-NLS-1$ //$NON-NLS-2$
		String rdf = get("application/rdf+xml", null, "resources/" + resolved.getId()); //$NON-NLS-1$ //$NON-NLS-2$
		// RDF/XML types statusName as xsd:string and names the ChangeRequest type.
		assertTrue(rdf, rdf.contains("<rtc_cm:statusName rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">Resolved</") && rdf.contains("<rdf:type rdf:resource=\"http://open-services.net/ns/cm#ChangeRequest\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Saves a defect with the summary and a comment of the text, and answers its id. */
	private static int commented(String summary, String text) throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "defect", summary); //$NON-NLS-1$
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText(text)));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		return workItem.getId();
	}

	/** A comment is answered with its text and creator, in OSLC 1.0 under the work item's comments, in 2.0 as a comment of its discussion. */
	@Test
	public void commentIsAnsweredWithItsTextInOSLC10AndAsACommentOfTheDiscussionIn20() throws Exception {
		int id = commented("Discussed", "Seen twice"); //$NON-NLS-1$ //$NON-NLS-2$
		String comments = "resources/" + id + "/comments"; //$NON-NLS-1$ //$NON-NLS-2$
		// Comment indices start at 0. OSLC 1.0 answers the comment at comments/0, and 2.0 at
		// comments/comment/0.
		String comment = get("application/json", null, comments + "/0"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(comment, comment.contains("\"dc:description\":\"Seen twice\"") && comment.contains("\"dc:creator\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/users/jdoe\"}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String discussion = get("application/json", "2.0", comments); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(discussion, discussion.contains("\"oslc:comment\":[{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/" + comments + "/comment/0\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(get("application/json", "2.0", comments + "/comment/0").contains("\"dcterms:description\":\"Seen twice\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A character beyond the Basic Multilingual Plane (an emoji) in a comment is kept in the OSLC 2.0 comment's RDF/XML, as in its JSON. */
	@Test
	public void commentsEmojiIsKeptInRDFXML() throws Exception {
		int id = commented("Party", "Done \ud83c\udf89 now"); //$NON-NLS-1$ //$NON-NLS-2$
		String rdf = get("application/rdf+xml", "2.0", "resources/" + id + "/comments/comment/0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(rdf, rdf.contains(">Done \ud83c\udf89 now</dcterms:description>")); //$NON-NLS-1$
	}

	/** A where clause on the resolution finds the work items of that resolution only. */
	@Test
	public void whereClauseOnTheResolutionFindsTheResolvedWorkItem() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Two tasks titled "Sorted". Only the second is resolved, with the resolution "fixed".
		create(server, projectArea(fHost), "task", "Sorted"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem fixed = create(server, projectArea(fHost), "task", "Sorted"); //$NON-NLS-1$ //$NON-NLS-2$
		fixed.setState2(Identifier.create(IState.class, "resolving.state.resolved")); //$NON-NLS-1$
		fixed.setResolution2(Identifier.create(com.ibm.team.workitem.common.model.IResolution.class, "resolving.resolution.fixed")); //$NON-NLS-1$
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(fixed);
		// The value is the resolution's id, with the suffix "fixed" or "duplicate" appended by
		// each request.
		String where = collection() + "?oslc.select=dcterms:identifier&oslc.where=dcterms:title=%22Sorted%22%20and%20rtc_cm:resolution=%22resolving.resolution."; //$NON-NLS-1$
		String found = get("application/json", "2.0", where + "fixed%22"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(found, found.contains("\"oslc:totalCount\":1") && found.contains("\"dcterms:identifier\":" + fixed.getId() + ",")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// No "Sorted" task carries the "duplicate" resolution.
		assertTrue(get("application/json", "2.0", where + "duplicate%22").contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A where clause on a link end finds the work items linked to the given one; on the tags, those that carry the tag; on the subscribers, those that the contributor follows. */
	@Test
	public void workItemsAreFoundByTheirLinksTagsAndSubscribers() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem parent = create(server, projectArea(fHost), "defect", "Linked parent"), child = create(server, projectArea(fHost), "task", "Linked child"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IWorkItemReferences references = server.resolveWorkItemReferences(child, null);
		// The parent link is stored through the child's references in the same save as its tags.
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		child.setTags2(Arrays.asList("gadget", "widget")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(server.saveWorkItem2(child, references, null).isOK());
		String where = collection() + "?oslc.select=dcterms:title&oslc.where="; //$NON-NLS-1$
		// Link values are item locations in angle brackets, %3C and %3E.
		String resources = "%3Chttp://127.0.0.1:" + fHost.getPort() + "/oslc/resources/"; //$NON-NLS-1$ //$NON-NLS-2$
		String link = "rtc_cm:com.ibm.team.workitem.linktype.parentworkitem."; //$NON-NLS-1$
		// Each row is a where clause and the single title it must find. The parent end is queried
		// for the child and the children end for the parent. The subscription row also restricts
		// the title, because other work items share that subscriber.
		String[][] found = { { link + "parent=" + resources + parent.getId() + "%3E", "Linked child" }, { link + "children=" + resources + child.getId() + "%3E", "Linked parent" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "rtc_ext:tags=%22widget%22", "Linked child" }, { "rtc_ext:subscriptions=%3Chttp://127.0.0.1:" + fHost.getPort() + "/users/jdoe%3E%20and%20dcterms:title=%22Linked%20parent%22", "Linked parent" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String[] each : found) {
			String json = get("application/json", "2.0", where + each[0]); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(json, json.contains("\"oslc:totalCount\":1") && json.contains("\"dcterms:title\":\"" + each[1] + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Finds nothing in each case: the child used as a parent, "gad" (tags match whole, not by
		// prefix), and a user with no subscriptions.
		for (String none : new String[] { link + "parent=" + resources + child.getId() + "%3E", "rtc_ext:tags=%22gad%22", "rtc_ext:subscriptions=%3Chttp://127.0.0.1:" + fHost.getPort() + "/users/jroe%3E" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(none, get("application/json", "2.0", where + none).contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A where clause on oslc_cm:approved finds the work items whose approvals of the approval type are approved, not one whose approval is pending. */
	@Test
	public void approvedWorkItemsAreFoundByTheirApprovals() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String where = collection() + "?oslc.select=dcterms:title&oslc.where=oslc_cm:approved=true"; //$NON-NLS-1$
		for (String title : new String[] { "Approved one", "Pending one" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IWorkItem workItem = create(server, projectArea(fHost), "task", title); //$NON-NLS-1$
			// One approval per work item, of the approval type. Its state, approved or pending,
			// follows the title.
			IApproval approval = workItem.getApprovals().createApproval(workItem.getApprovals().createDescriptor(WorkItemApprovals.APPROVAL_TYPE.getIdentifier(), title), workItem.getCreator());
			approval.setStateIdentifier((title.startsWith("Approved") ? WorkItemApprovals.APPROVED_STATE : WorkItemApprovals.PENDING_STATE).getIdentifier()); //$NON-NLS-1$
			workItem.getApprovals().add(approval);
			assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		}
		String json = get("application/json", "2.0", where); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json, json.contains("\"dcterms:title\":\"Approved one\"") && !json.contains("Pending one")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A work item whose approval is rejected and whose review is approved is found as not approved, not as approved. */
	@Test
	public void rejectedApprovalBesideAnApprovedReviewIsFoundAsNotApproved() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = create(server, projectArea(fHost), "task", "Rejected beside reviewed"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String type : new String[] { WorkItemApprovals.APPROVAL_TYPE.getIdentifier(), WorkItemApprovals.REVIEW_TYPE.getIdentifier() }) {
			IApproval approval = workItem.getApprovals().createApproval(workItem.getApprovals().createDescriptor(type, type), workItem.getCreator());
			approval.setStateIdentifier((type.equals("review") ? WorkItemApprovals.APPROVED_STATE : WorkItemApprovals.REJECTED_STATE).getIdentifier()); //$NON-NLS-1$
			workItem.getApprovals().add(approval);
		}
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String where = collection() + "?oslc.select=dcterms:title&oslc.where=dcterms:title=%22Rejected%20beside%20reviewed%22%20and%20oslc_cm:approved="; //$NON-NLS-1$
		assertTrue(get("application/json", "2.0", where + "true").contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(get("application/json", "2.0", where + "false").contains("\"oslc:totalCount\":1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A status predicate compared with != is inverted: an open work item is found by oslc_cm:closed!=true, not by oslc_cm:closed!=false. */
	@Test
	public void statusPredicateComparedWithNotEqualsIsInverted() throws Exception {
		create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "task", "Still open"); //$NON-NLS-1$ //$NON-NLS-2$
		// The "!" of "!=" is sent unencoded.
		String where = collection() + "?oslc.where=dcterms:title=%22Still%20open%22%20and%20oslc_cm:closed!="; //$NON-NLS-1$
		// A work item that is still open is not closed, so "!=true" finds it and "!=false" does
		// not.
		assertTrue(get("application/json", "2.0", where + "true").contains("\"oslc:totalCount\":1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(get("application/json", "2.0", where + "false").contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A PUT of the subscribers stores them: the work item answers them and is found by each; a PUT without one leaves the other (jroe, who follows no other work item, is the one removed). */
	@Test
	public void subscribersPutThroughOSLCAreStoredAndFound() throws Exception {
		// oslc.properties limits both the PUT and the reads to the subscriptions.
		String path = "resources/" + create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "defect", "Followed").getId() + "?oslc.properties=rtc_ext:subscriptions"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String users = "http://127.0.0.1:" + fHost.getPort() + "/users/"; //$NON-NLS-1$ //$NON-NLS-2$
		String where = collection() + "?oslc.select=dcterms:title&oslc.where=dcterms:title=%22Followed%22%20and%20rtc_ext:subscriptions=%3C" + users; //$NON-NLS-1$
		// The first PUT sets two subscribers and the second only one. The second PUT leaves a user
		// out of the body and so removes that user.
		for (String[] each : new String[][] { { "jroe", "jdoe" }, { "jdoe" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// String.join builds the list, for example
			// [{"rdf:resource":"…/users/A"},{"rdf:resource":"…/users/B"}] for two users.
			String put = send("PUT", path, "{\"rtc_ext:subscriptions\":[{\"rdf:resource\":\"" + users + String.join("\"},{\"rdf:resource\":\"" + users, each) + "\"}]}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(put, put.startsWith("200 ")); //$NON-NLS-1$
			String json = get("application/json", "2.0", path); //$NON-NLS-1$ //$NON-NLS-2$
			for (String user : new String[] { "jdoe", "jroe" }) { //$NON-NLS-1$ //$NON-NLS-2$
				boolean subscribed = Arrays.asList(each).contains(user);
				assertEquals(json, subscribed, json.contains("\"rdf:resource\":\"" + users + user + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
				// The where clause also names the title, so only this work item counts: 1 when the
				// user is subscribed, else 0.
				assertTrue(user, get("application/json", "2.0", where + user + "%3E").contains("\"oslc:totalCount\":" + (subscribed ? 1 : 0))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
	}

	/** A where clause that compares a contributor with the {currentUser} variable finds the work items of the signed-in contributor. */
	@Test
	public void whereClauseOnTheCurrentUserFindsTheSignedInContributorsWorkItems() throws Exception {
		saveWorkItem("Created by me", null); //$NON-NLS-1$
		String where = collection() + "?oslc.where=dcterms:title=%22Created%20by%20me%22%20and%20dcterms:creator"; //$NON-NLS-1$
		// {currentUser} is sent quoted, with its braces encoded as %7B and %7D. It matches the
		// user who created this work item.
		String mine = get("application/json", "2.0", where + "=%22%7BcurrentUser%7D%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(mine, mine.contains("\"oslc:totalCount\":1")); //$NON-NLS-1$
		// "!=" with the same variable finds nothing.
		assertTrue(get("application/json", "2.0", where + "!=%22%7BcurrentUser%7D%22").contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A where clause whose value is no item location: a project area by its bare item id finds its work items; a link end to no work item is refused. */
	@Test
	public void whereClauseValueThatIsNoItemLocationIsTakenAsAnItemIdOrRefused() throws Exception {
		saveWorkItem("Area member", null); //$NON-NLS-1$
		String where = collection() + "?oslc.select=dcterms:title&oslc.where="; //$NON-NLS-1$
		// The project area is given by its bare UUID in quotes rather than as a location.
		String found = get("application/json", "2.0", where + "rtc_cm:projectArea=%22" + projectArea(fHost).getItemId().getUuidValue() + "%22%20and%20dcterms:title=%22Area%20member%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(found, found.startsWith("200 ") && found.contains("\"oslc:totalCount\":1")); //$NON-NLS-1$ //$NON-NLS-2$
		String refused = get("application/json", "2.0", where + "rtc_cm:com.ibm.team.workitem.linktype.parentworkitem.parent=%3Chttp://127.0.0.1:" + fHost.getPort() + "/oslc/resources/999%3E"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(refused, refused.startsWith("400 ") && refused.contains("Illegal value")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A resolved work item's whole OSLC 2.0 document, got and put back with a changed title, saves the title (its context id, a UUID, too) and leaves it resolved: the state, Resolved By and Resolution Date that it carries are read-only. */
	@Test
	public void wholeDocumentPutBackSavesItsChange() throws Exception {
		String path = saveWorkItem("Round trip", null); //$NON-NLS-1$
		// The _action parameter resolves the work item first. The body only repeats the unchanged
		// title.
		assertTrue(send("PUT", path + "?_action=simple.action.resolve&oslc.properties=dcterms:title", "{\"dcterms:title\":\"Round trip\"}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// substring(4) drops the "200 " that get puts in front.
		String document = get("application/json", "2.0", path).substring(4); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(document, document.contains("\"rtc_ext:contextId\":\"" + projectArea(fHost).getItemId().getUuidValue() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the title is changed. The whole document, with its read-only state, resolver and
		// resolution date, is put back.
		String put = send("PUT", path, document.replace("\"dcterms:title\":\"Round trip\"", "\"dcterms:title\":\"Round trip back\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String back = get("application/json", "2.0", path); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(put, put.startsWith("200 ") && back.contains("\"dcterms:title\":\"Round trip back\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// The resolution date is cut from the first document, so the same value must appear again
		// after the PUT.
		for (String resolved : new String[] { "\"rtc_cm:statusName\":\"Resolved\"", "\"rtc_ext:resolver\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/users/jdoe\"", document.replaceAll("(?s).*(\"rtc_ext:resolutionDate\":\"[^\"]+\").*", "$1") }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			assertTrue(resolved + " in " + back, document.contains(resolved) && back.contains(resolved)); //$NON-NLS-1$
		// a change that the save's e-signature advisor refuses is answered 403, naming the attribute and the work item
		put = send("PUT", path + "?oslc.properties=rtc_ext:severity.note", "{\"rtc_ext:severity.note\":\"unsigned\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(put, put.startsWith("403 ") && put.contains("the attribute Severity Note of work item " + path.substring("resources/".length()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A work item's status and a workflow's action answer their title, identifier, state group and result state. */
	@Test
	public void workflowStatesAndActionsAnswerTheirValues() throws Exception {
		// %7B and %7D nest a selection, here the status's title and group.
		String status = get("application/json", "2.0", saveWorkItem("Stated", null) + "?oslc.properties=oslc_cm:status%7Bdcterms:title,rtc_cm:group%7D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(status, status.contains("/simple.workflow/states/simple.state.open\",\"dcterms:title\":\"Open\",\"rtc_cm:group\":\"open\"")); //$NON-NLS-1$
		// Workflow actions are found under workflows/<project area>/<workflow>/actions/<action>.
		String action = get("application/json", "2.0", "workflows/" + projectArea(fHost).getItemId().getUuidValue() + "/simple.workflow/actions/simple.action.resolve"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(action, action.contains("\"dcterms:identifier\":\"simple.action.resolve\",\"dcterms:title\":\"Resolve\",\"rtc_cm:resultState\":{\"rdf:resource\":\"") && action.contains("/states/simple.state.resolved\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A work item type's resource shape holds each attribute's property shape in place, with its values. */
	@Test
	public void resourceShapeHoldsThePropertyShapesInPlace() throws Exception {
		String shape = get("application/json", "2.0", "shapes/workitems/" + projectArea(fHost).getItemId().getUuidValue() + "/defect"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(shape, shape.startsWith("200 ") && shape.contains("\"oslc:property\":[{\"rdf:about\":") && shape.contains("/defect/property/id\",\"dcterms:title\":\"Id\",\"oslc:name\":\"identifier\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(shape, shape.contains("\"dcterms:title\":\"Priority\",\"oslc:name\":\"priority\"")); //$NON-NLS-1$
	}

	/** The property shapes of the time spent and the tags give the literal value types of their values (milliseconds, text), not a resource. */
	@Test
	public void propertyShapesOfDurationAndTagsGiveLiteralValueTypes() throws Exception {
		String shape = get("application/json", "2.0", "shapes/workitems/" + projectArea(fHost).getItemId().getUuidValue() + "/task"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The 300 characters after each property's location are taken as its part of the shape.
		// The value type must fall inside them.
		String timeSpent = shape.substring(shape.indexOf("/task/property/timeSpent\""), shape.indexOf("/task/property/timeSpent\"") + 300); //$NON-NLS-1$ //$NON-NLS-2$
		String tags = shape.substring(shape.indexOf("/task/property/tags\""), shape.indexOf("/task/property/tags\"") + 300); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(timeSpent, timeSpent.contains("\"oslc:valueType\":{\"rdf:resource\":\"http://www.w3.org/2001/XMLSchema#long\"}")); //$NON-NLS-1$
		assertTrue(tags, tags.contains("\"oslc:valueType\":{\"rdf:resource\":\"http://www.w3.org/2001/XMLSchema#string\"}")); //$NON-NLS-1$
	}

	/** In OSLC 1.0 XML a work item type's shape answers its title, without the OSLC 2.0 properties. */
	@Test
	public void resourceShapeAnswersInOSLC10() throws Exception {
		String shape = get("application/xml", "1.0", "shapes/workitems/" + projectArea(fHost).getItemId().getUuidValue() + "/defect"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(shape, shape.startsWith("200 ") && shape.contains(">Defect</dc:title>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A property shape names the property it describes (oslc:propertyDefinition) and holds its allowed values in place. */
	@Test
	public void propertyShapeHoldsItsDefinitionAndAllowedValues() throws Exception {
		String shape = get("application/json", "2.0", "shapes/workitems/" + projectArea(fHost).getItemId().getUuidValue() + "/defect"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(shape, shape.contains("\"oslc:propertyDefinition\":{\"rdf:resource\":\"http://purl.org/dc/terms/title\"}")); //$NON-NLS-1$
		// The allowed values follow directly, in place. The resolved state must be listed before
		// the AllowedValues type.
		String state = shape.substring(shape.indexOf("/defect/property/state/allowedValues\"")); //$NON-NLS-1$
		assertTrue(shape, state.startsWith("/defect/property/state/allowedValues\",\"oslc:allowedValue\":[{\"rdf:resource\":") && state.substring(0, state.indexOf("core#AllowedValues")).contains("/simple.workflow/states/simple.state.resolved\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A nested where clause on a property of the work item's category (or iteration: its title is the label) finds the work items filed against (planned for) one of that name, also through the iteration's timeline. */
	@Test
	public void nestedWhereClauseOnTheCategoryFindsItsWorkItems() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem planned = (IWorkItem) server.findWorkItemById(Integer.parseInt(saveWorkItem("Nested filed", null).substring("resources/".length())), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		// The iteration is the first one found in the host's item store.
		IIteration iteration = (IIteration) ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(IIteration.class::isInstance).get(0);
		planned.setTarget(iteration);
		assertTrue(server.saveWorkItem2(planned, null, null).isOK());
		String name = server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getName();
		String where = collection() + "?oslc.select=dcterms:title&oslc.where=dcterms:title=%22Nested%20filed%22%20and%20rtc_cm:filedAgainst%7Bdcterms:title=%22"; //$NON-NLS-1$
		// Only spaces in the category name are encoded (as %20). No other character of the name is
		// escaped.
		assertTrue(name, get("application/json", "2.0", where + name.replace(" ", "%20") + "%22%7D").contains("\"oslc:totalCount\":1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(get("application/json", "2.0", where + "Other%22%7D").contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// plannedFor is matched on the iteration's label through dcterms:title.
		String label = get("application/json", "2.0", where.replace("filedAgainst", "plannedFor") + iteration.getLabel().replace(" ", "%20") + "%22%7D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(label, label.contains("\"oslc:totalCount\":1")); //$NON-NLS-1$
		// two levels further: the current iteration of the iteration's timeline
		String current = get("application/json", "2.0", where.replace("filedAgainst", "plannedFor%7Brtc_cm:timeline%7Brtc_cm:currentIteration") + iteration.getLabel().replace(" ", "%20") + "%22%7D%7D%7D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(current, current.contains("\"oslc:totalCount\":1")); //$NON-NLS-1$
	}

	/** The process URIs of a planned work item (its iteration, project area and access context) answer their resources. */
	@Test
	public void processLinksOfAWorkItemAnswer() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String path = saveWorkItem("Planned links", null); //$NON-NLS-1$
		IWorkItem planned = (IWorkItem) server.findWorkItemById(Integer.parseInt(path.substring("resources/".length())), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$
		planned.setTarget((IIteration) ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(IIteration.class::isInstance).get(0));
		assertTrue(server.saveWorkItem2(planned, null, null).isOK());
		// Every process URI in the work item's document is requested. There must be exactly three:
		// iteration, project area and access context.
		java.util.regex.Matcher links = java.util.regex.Pattern.compile("\"(http://127.0.0.1:[0-9]+/process/[^\"]*)\"").matcher(get("application/json", "2.0", path)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int found = 0;
		for (; links.find(); found++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(links.group(1)).openConnection();
			connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(links.group(1), 200, connection.getResponseCode());
		}
		assertEquals(3, found);
	}

	/** A nested where clause on the archived flag of a work item's found in release finds the work items found in an archived release. */
	@Test
	public void nestedWhereClauseOnAnArchivedReleaseFindsItsWorkItems() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The release is archived and saved before the work item refers to it.
		IDeliverable release = server.createDeliverable(projectArea(fHost), "Archived release", null); //$NON-NLS-1$
		release.setArchived(true);
		server.saveDeliverable(release, null);
		IWorkItem found = (IWorkItem) server.findWorkItemById(Integer.parseInt(saveWorkItem("Found archived", null).substring("resources/".length())), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		found.setValue(server.findAttribute(projectArea(fHost), IWorkItem.FOUND_IN_PROPERTY, null), release);
		assertTrue(server.saveWorkItem2(found, null, null).isOK());
		String where = collection() + "?oslc.where=dcterms:title=%22Found%20archived%22%20and%20rtc_ext:foundIn%7Brtc_cm:archived=true%7D"; //$NON-NLS-1$
		assertTrue(get("application/json", "2.0", where).contains("\"oslc:totalCount\":1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A where clause on an unknown property of a work item's category is refused. */
	@Test
	public void nestedWhereClauseOnAnUnknownPropertyIsRefused() throws Exception {
		String unknown = get("application/json", "2.0", collection() + "?oslc.where=rtc_cm:filedAgainst%7Bdcterms:nosuch=%22x%22%7D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(unknown, unknown.startsWith("400 ") && unknown.contains("nosuch")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A work item's category is answered at the URI that its rtc_cm:filedAgainst gives. */
	@Test
	public void categoryIsAnsweredAtItsItemLocation() throws Exception {
		String workItem = get("application/json", "2.0", saveWorkItem("Filed", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String name = ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getName();
		// The category's location is cut from the work item's JSON and requested as it stands.
		String uri = workItem.replaceAll("(?s).*\"rtc_cm:filedAgainst\":\\{\"rdf:resource\":\"([^\"]*)\".*", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(uri, uri.contains("/resource/itemOid/com.ibm.team.workitem.Category/")); //$NON-NLS-1$
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(uri, 200, connection.getResponseCode());
		String category = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(category, category.contains("\"rdf:about\":\"" + uri + "\"") && category.contains("\"dcterms:title\":\"" + name + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A link to a work item put over OSLC is labelled with the work item's id and summary; a parent given by a category's location is refused. */
	@Test
	public void linkPutThroughOSLCIsLabelledWithTheLinkedWorkItem() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem parent = create(server, projectArea(fHost), "defect", "Labelled parent"); //$NON-NLS-1$ //$NON-NLS-2$
		// oslc.properties limits the PUT to this one link.
		String link = "rtc_cm:com.ibm.team.workitem.linktype.parentworkitem.parent", path = "resources/" + create(server, projectArea(fHost), "task", "Labelled child").getId() + "?oslc.properties=" + link; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String put = send("PUT", path, "{\"" + link + "\":[{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/resources/" + parent.getId() + "\"}]}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(put, put.startsWith("200 ")); //$NON-NLS-1$
		String category = "http://127.0.0.1:" + fHost.getPort() + "/resource/itemOid/com.ibm.team.workitem.Category/" + server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
		// The category location as a parent is refused with 400. The link set before is kept, as
		// the final read shows.
		String refused = send("PUT", path, "{\"" + link + "\":[{\"rdf:resource\":\"" + category + "\"}]}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(refused, refused.startsWith("400 ")); //$NON-NLS-1$
		String json = get("application/json", "2.0", path); //$NON-NLS-1$ //$NON-NLS-2$
		// The link's label is "<id>: <summary>".
		assertTrue(json, json.contains("\"dcterms:title\":\"" + parent.getId() + ": Labelled parent\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A related artifact put again with a new label replaces the link of the old label. */
	@Test
	public void relatedArtifactPutWithANewLabelIsRelabelled() throws Exception {
		String link = "rtc_cm:com.ibm.team.workitem.linktype.relatedartifact.relatedArtifact", path = saveWorkItem("Relabelled", null) + "?oslc.properties=" + link; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The same URI is put twice, each time with a new label. The second PUT replaces the link
		// instead of adding one.
		for (String label : new String[] { "Old label", "New label" }) //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(send("PUT", path, "{\"" + link + "\":[{\"rdf:resource\":\"http://example.com/a\",\"dcterms:title\":\"" + label + "\"}]}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String json = get("application/json", "2.0", path); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json, json.contains("\"dcterms:title\":\"New label\"") && !json.contains("Old label")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A task's compact tooltip shows the icon of its type, as a defect's does. */
	@Test
	public void taskCompactTooltipShowsItsTypeIcon() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem task = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "task", null)); //$NON-NLS-1$
		task.setHTMLSummary(XMLString.createFromPlainText("Tooltip task")); //$NON-NLS-1$
		task.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(task, null, null).isOK());
		// _eclipseHoverOverride asks for the compact tooltip, which shows the icon of the work
		// item's type.
		String tooltip = get("text/html", null, "resources/" + task.getId() + "?_mediaType=text/html&_selector=hover&_eclipseHoverOverride=true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(tooltip, tooltip.startsWith("200 ") && tooltip.contains("/icons/obj16/wi_task.gif\" />")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A new work item created through OSLC with a parent is listed among the parent's children at its own location, with its title. */
	@Test
	public void childCreatedWithItsParentIsListedAtItsLocation() throws Exception {
		String parent = saveWorkItem("Created parent", null), link = "rtc_cm:com.ibm.team.workitem.linktype.parentworkitem."; //$NON-NLS-1$ //$NON-NLS-2$
		// The new child's id is cut from the POST answer.
		String child = post("contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/workitems/task", "{\"dcterms:title\":\"Created child\",\"" + link + "parent\":[{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/" + parent + "\"}]," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ "\"rtc_cm:filedAgainst\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/resource/itemOid/com.ibm.team.workitem.Category/" //$NON-NLS-1$ //$NON-NLS-2$
				+ ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue() + "\"}}") //$NON-NLS-1$
				.replaceAll("(?s).*\"dcterms:identifier\":(\\d+),.*", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		String children = get("application/json", "2.0", parent + "?oslc.properties=" + link + "children%7Bdcterms:title%7D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The child is listed at its itemName location by id, with the selected title before
		// rdf:about.
		assertTrue(children, children.contains("\"dcterms:title\":\"Created child\",\"rdf:about\":\"http://127.0.0.1:" + fHost.getPort() + "/resource/itemName/com.ibm.team.workitem.WorkItem/" + child + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The ATOM feed of an OSLC 2.0 query of search terms declares the prefix of each entry's score. */
	@Test
	public void atomFeedOfSearchTermsDeclaresThePrefixOfTheScore() throws Exception {
		saveWorkItem("Zeppelin lands", null); //$NON-NLS-1$
		String feed = get("application/atom+xml", "2.0", collection() + "?oslc.searchTerms=%22zeppelin%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The feed declares the 1.0 cm namespace for the score element, although the query is 2.0.
		assertTrue(feed, feed.contains("xmlns:oslc_cm=\"http://open-services.net/xmlns/cm/1.0/\"") && feed.contains("<oslc_cm:score>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void workItemAndCollectionAreAnsweredInRDFXMLXMLAndATOM() throws Exception {
		String item = saveWorkItem("Disk full", null); //$NON-NLS-1$
		String rdf = get("application/rdf+xml", null, item); //$NON-NLS-1$
		// RDF/XML writes the title as literal XML (parseType="Literal").
		assertTrue(rdf, rdf.startsWith("200 ") && rdf.contains("<dcterms:title rdf:parseType=\"Literal\">Disk full</dcterms:title>")); //$NON-NLS-1$ //$NON-NLS-2$
		// timestamps and ids are typed with XML Schema datatypes
		assertTrue(rdf, rdf.contains("<dcterms:modified rdf:datatype=\"http://www.w3.org/2001/XMLSchema#dateTime\">") && rdf.contains("<rtc_ext:contextId rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(get("application/rdf+xml", null, collection()).contains("<rdfs:member rdf:resource=")); //$NON-NLS-1$ //$NON-NLS-2$
		String xml = get("application/xml", null, item); //$NON-NLS-1$
		assertTrue(xml, xml.contains(":ChangeRequest ") && xml.contains("\">Disk full</")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(get("application/xml", null, collection()).contains("\">Disk full</")); //$NON-NLS-1$ //$NON-NLS-2$
		String atom = get("application/atom+xml", null, item); //$NON-NLS-1$
		// An ATOM entry points to the work item's hover view.
		assertTrue(atom, atom.contains(":entry ") && atom.contains("_selector=hover")); //$NON-NLS-1$ //$NON-NLS-2$
		String feed = get("application/atom+xml", "2.0", collection()); //$NON-NLS-1$ //$NON-NLS-2$
		// The 2.0 feed carries each entry's content as RDF/XML.
		assertTrue(feed, feed.contains("<feed") && feed.contains("<content type=\"application/rdf+xml\">") && feed.contains(">Disk full</dcterms:title>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void workItemViewsAreRenderedAndRefusedForACollection() throws Exception {
		String item = saveWorkItem("Screen dark", null); //$NON-NLS-1$
		String id = item.substring("resources/".length()); //$NON-NLS-1$
		String xhtml = get("application/xhtml+xml", null, item); //$NON-NLS-1$
		assertTrue(xhtml, xhtml.startsWith("200 ") && xhtml.contains("<dd>Screen dark</dd>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(get("application/xhtml+xml", null, collection()).contains("<ol>")); //$NON-NLS-1$ //$NON-NLS-2$
		String hover = get("text/html", null, item + "?_mediaType=text/html&_selector=hover"); //$NON-NLS-1$ //$NON-NLS-2$
		// The hover separates id and summary with ": ". The Eclipse tooltip below uses ":" with no
		// space.
		assertTrue(hover, hover.startsWith("200 ") && hover.contains(">" + id + ": Screen dark</a>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String tooltip = get("text/html", null, item + "?_mediaType=text/html&_selector=hover&_eclipseHoverOverride=true"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(tooltip, tooltip.startsWith("200 ") && tooltip.contains("/icons/obj16/wi_bug.gif\" />") && tooltip.contains(">" + id + ":Screen dark</span>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String compact = get("application/x-jazz-compact-rendering", null, item); //$NON-NLS-1$
		assertTrue(compact, compact.contains(":abbreviation>" + id + "</") && compact.contains("_selector=smallHover")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(compact, compact.contains(">" + id + ": Screen dark</dc:title>") && compact.contains("/resource/itemName/com.ibm.team.workitem.WorkItem/" + id + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String preview = get("application/x-oslc-compact+xml", null, item); //$NON-NLS-1$
		assertTrue(preview, preview.contains(":shortTitle>" + id + "</") && preview.contains(">" + id + ": Screen dark</dc:title>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The compact preview exists only for a single work item. A collection is answered 406.
		assertTrue(get("application/x-oslc-compact+xml", null, collection()).startsWith("406 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void customAttributeIsMappedToItsExtensionPropertyWhereTheWorkItemCarriesIt() throws Exception {
		String noted = saveWorkItem("Noted", "Seen twice"); //$NON-NLS-1$ //$NON-NLS-2$
		// OSLC 2.0 names a custom attribute with rtc_ext:, and 1.0 with rtc_cm:.
		assertTrue(get("application/json", "2.0", noted).contains("\"rtc_ext:severity.note\":\"Seen twice\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(get("application/json", null, noted).contains("\"rtc_cm:severity.note\":\"Seen twice\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String selected = get("application/json", "2.0", noted + "?oslc.properties=rtc_ext:severity.note"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Selecting only the custom attribute leaves out the title.
		assertTrue(selected, selected.contains("\"rtc_ext:severity.note\":\"Seen twice\"") && !selected.contains("dcterms:title")); //$NON-NLS-1$ //$NON-NLS-2$
		// A work item without a value has no such property at all.
		assertFalse(get("application/json", "2.0", saveWorkItem("Plain", null)).contains("severity.note")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String found = get("application/json", "2.0", collection() + "?oslc.where=rtc_ext:severity.note=%22Seen%20twice%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(found, found.contains("\"oslc:totalCount\":1") && found.contains("/resource/itemName/com.ibm.team.workitem.WorkItem/" + noted.substring("resources/".length()) + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A where clause matches the whole value, not a prefix of it.
		assertTrue(get("application/json", "2.0", collection() + "?oslc.where=rtc_ext:severity.note=%22Seen%22").contains("\"oslc:totalCount\":0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A where clause on a uuid attribute, which is kept in no state extensions that a query reads, is refused with a message that names the type. */
	@Test
	public void whereClauseOnAUuidAttributeIsRefusedWithItsType() throws Exception {
		addAttribute(fHost, "trace.id", "Trace", "uuid", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Any UUID serves as the value, since the refusal comes from the attribute's type.
		String refused = get("application/json", "2.0", collection() + "?oslc.where=rtc_ext:trace.id=%22" + projectArea(fHost).getItemId().getUuidValue() + "%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(refused, refused.contains("Attributes of type uuid cannot be queried")); //$NON-NLS-1$
	}

	/** A PUT that selects a custom attribute with oslc.properties and leaves it out of the body takes it from the work item. */
	@Test
	public void customAttributeSelectedAndLeftOutOfAPutIsRemoved() throws Exception {
		// The work item is created with severity.count 7. The regular expression turns the answer
		// into "resources/<id>".
		String path = post("contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/workitems/defect", "{\"dcterms:title\":\"Uncounted later\",\"rtc_ext:severity.count\":7," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "\"rtc_cm:filedAgainst\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/resource/itemOid/com.ibm.team.workitem.Category/" //$NON-NLS-1$ //$NON-NLS-2$
				+ ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue() + "\"}}") //$NON-NLS-1$
				.replaceAll("(?s).*\"dcterms:identifier\":(\\d+),.*", "resources/$1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(path, get("application/json", "2.0", path).contains("\"rtc_ext:severity.count\":7")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An empty body with severity.count selected removes the value.
		assertTrue(send("PUT", path + "?oslc.properties=rtc_ext:severity.count", "{}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertFalse(get("application/json", "2.0", path).contains("severity.count")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void longValuePassesItsValidatorAsTypedRDFXMLAndANullOneIsLeftOut() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String counted = saveWorkItem("Counted", null), empty = saveWorkItem("Uncounted", null); //$NON-NLS-1$ //$NON-NLS-2$
		for (String item : new String[] { counted, empty }) {
			IWorkItem copy = (IWorkItem) server.findWorkItemById(Integer.parseInt(item.substring("resources/".length())), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$
			// An identity comparison is enough here, because item is one of the two strings
			// themselves.
			copy.setValue(server.findAttribute(projectArea(fHost), "severity.count", null), item == counted ? Long.valueOf(3) : null); //$NON-NLS-1$
			((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(copy);
		}
		String rdf = get("application/rdf+xml", null, counted); //$NON-NLS-1$
		assertTrue(rdf, rdf.contains("severity.count rdf:datatype=\"http://www.w3.org/2001/XMLSchema#long\">3</")); //$NON-NLS-1$
		// A null long is left out of the RDF instead of being written empty.
		assertFalse(get("application/rdf+xml", null, empty).contains("severity.count")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A work item is created over OSLC with the literals of an enumeration list attribute that a process change added, and found by them. */
	@Test
	public void workItemIsCreatedWithTheLiteralsOfAnAddedEnumerationListAttribute() throws Exception {
		IProjectArea area = projectArea(fHost);
		addAttribute(fHost, "severities", "Severities", "severityList", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Literal locations are /oslc/enumerations/<project area>/<enumeration>/<literal id>. This
		// prefix leaves out the literal id, the closing quote and the brace.
		String literal = "{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/enumerations/" + area.getItemId().getUuidValue() + "/severity/severity.literal."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String created = post(collection() + "/defect", "{\"dcterms:title\":\"Rated twice\",\"rtc_ext:severities\":[" + literal + "major\"}," + literal + "normal\"}],\"rtc_cm:filedAgainst\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "/resource/itemOid/com.ibm.team.workitem.Category/" + ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(area, ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue() + "\"}}"); //$NON-NLS-1$ //$NON-NLS-2$
		// The answer names the literals under the attribute's type, severityList, not under the
		// enumeration.
		assertTrue(created, created.startsWith("201 ") && created.contains("/severityList/severity.literal.major\"") && created.contains("/severityList/severity.literal.normal\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// and is found by a literal that it holds
		String found = get("application/json", "2.0", collection() + "?oslc.where=rtc_ext:severities=%3C" + literal.substring(literal.indexOf("http")) + "normal%3E"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(found, found.contains("\"oslc:totalCount\":1") && found.contains(created.replaceAll("(?s).*\"dcterms:identifier\":(\\d+),.*", "WorkItem/$1\""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Process area list and item list attributes that a process change added answer their areas and items. */
	@Test
	public void processAreaAndItemListAttributesAnswerTheirValues() throws Exception {
		IProjectArea area = projectArea(fHost);
		// The two attribute definitions are inserted into the process specification just before
		// attributeDefinitions closes.
		changeProcess(fHost, specification -> specification.replace("</attributeDefinitions>", "<attributeDefinition id=\"areas\" name=\"Areas\" type=\"processAreaList\"/><attributeDefinition id=\"items\" name=\"Items\" type=\"itemList\"/></attributeDefinitions>")); //$NON-NLS-1$ //$NON-NLS-2$
		// team is the location of the first team area in the store.
		String host = "{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort(), team = host + "/oslc/teamAreas/" + ((com.ibm.team.process.common.ITeamArea) ((ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()))).select(com.ibm.team.process.common.ITeamArea.class::isInstance).get(0)).getItemId().getUuidValue() + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String category = host + "/resource/itemOid/com.ibm.team.workitem.Category/" + ((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName())).findCategories(area, ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue() + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$
		// A process area list holds a team area and the project area. An item list holds items of
		// any type, here a team area and a category.
		String areas = "\"rtc_ext:areas\":[" + team + "," + host + "/oslc/projectAreas/" + area.getItemId().getUuidValue() + "\"}]", items = "\"rtc_ext:items\":[" + team + "," + category + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// The rdf:type arrays are removed, so the answer can be compared with the sent lists
		// verbatim and in the order they were given.
		String created = post(collection() + "/defect", "{\"dcterms:title\":\"Spread\",\"rtc_cm:filedAgainst\":" + category + "," + areas + "," + items + "}").replaceAll(",\"rdf:type\":\\[[^\\]]*\\]", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertTrue(created, created.startsWith("201 ") && created.contains(areas) && created.contains(items)); //$NON-NLS-1$
	}

	/** A work item list put through OSLC refers to its work items, not to their states then: one renamed later is read with its new title. */
	@Test
	public void workItemListPutThroughOSLCReadsItsWorkItemsCurrentTitles() throws Exception {
		addAttribute(fHost, "listed.items", "Listed Items", "workItemList", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String listed = saveWorkItem("Listed", null), path = saveWorkItem("Lister", null); //$NON-NLS-1$ //$NON-NLS-2$
		// The list refers to "Listed" by its location.
		assertTrue(send("PUT", path + "?oslc.properties=rtc_ext:listed.items", "{\"rtc_ext:listed.items\":[{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/" + listed + "\"}]}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// "Listed" is renamed after being listed, and the read must show the new title.
		assertTrue(send("PUT", listed + "?oslc.properties=dcterms:title", "{\"dcterms:title\":\"Listed later\"}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String read = get("application/json", "2.0", path + "?oslc.properties=rtc_ext:listed.items%7Bdcterms:title%7D"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(read, read.contains("\"dcterms:title\":\"Listed later\"")); //$NON-NLS-1$
	}

	/** A where clause on a tags attribute that a process change added finds the work items that carry the tag. */
	@Test
	public void workItemsAreFoundByATagOfAnAddedTagsAttribute() throws Exception {
		addAttribute(fHost, "labels", "Labels", "tags", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String path = saveWorkItem("Labelled twice", null); //$NON-NLS-1$
		// The tags are given as one comma-separated string. "okapi" matches one of its parts.
		assertTrue(send("PUT", path + "?oslc.properties=rtc_ext:labels", "{\"rtc_ext:labels\":\"lemur, okapi\"}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String found = get("application/json", "2.0", collection() + "?oslc.select=dcterms:title&oslc.where=rtc_ext:labels=%22okapi%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(found, found.contains("\"oslc:totalCount\":1") && found.contains("\"dcterms:title\":\"Labelled twice\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The next page of a query is answered, with the work items that it held, after a work item of the first page was deleted. */
	@Test
	public void nextPageIsAnsweredAfterADeletion() throws Exception {
		// Three identical titles. A page size of 2 leaves the third for the next page.
		String[] paths = { saveWorkItem("Paged away", null), saveWorkItem("Paged away", null), saveWorkItem("Paged away", null) }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String first = get("application/json", "2.0", collection() + "?oslc.paging=true&oslc.pageSize=2&oslc.select=dcterms:identifier&oslc.where=dcterms:title=%22Paged%20away%22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Deleting the first work item between the pages must not shift the third off the next
		// page.
		assertEquals(200, status("DELETE", paths[0])); //$NON-NLS-1$
		// The next page link is cut to the part after /oslc/, which get appends to its service
		// path.
		String next = get("application/json", "2.0", first.replaceAll("(?s).*\"oslc:nextPage\":\"[^\"]*/oslc/([^\"]*)\".*", "$1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(next, next.startsWith("200 ") && next.contains("\"dcterms:identifier\":" + paths[2].substring("resources/".length()) + ",")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The next page of a query that selects with a prefix of its own (oslc.prefix) answers the selected property too. */
	@Test
	public void nextPageAnswersThePropertySelectedWithAPrefixOfTheQuery() throws Exception {
		String[] paths = { saveWorkItem("Paged prefix", null), saveWorkItem("Paged prefix", null) }; //$NON-NLS-1$ //$NON-NLS-2$
		// x is declared as the dcterms namespace. A page size of 1 with ascending ids puts the
		// second work item on the next page.
		String first = get("application/json", "2.0", collection() + "?oslc.prefix=x=%3Chttp://purl.org/dc/terms/%3E&oslc.select=x:identifier&oslc.where=x:title=%22Paged%20prefix%22&oslc.orderBy=%2Bx:identifier&oslc.pageSize=1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String next = get("application/json", "2.0", first.replaceAll("(?s).*\"oslc:nextPage\":\"[^\"]*/oslc/([^\"]*)\".*", "$1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(next, next.contains("\"dcterms:identifier\":" + paths[1].substring("resources/".length()) + ",")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A query ordered by a custom attribute answers its work items in the order of their values, either way. */
	@Test
	public void queryIsOrderedByACustomAttribute() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String[] ids = new String[3];
		// Saved in the value order 2, 3, 1, so the creation order differs from the value order.
		// ids[count - 1] files each id by its value.
		for (long count : new long[] { 2, 3, 1 }) {
			IWorkItem copy = create(server, projectArea(fHost), "defect", "Ordered"); //$NON-NLS-1$ //$NON-NLS-2$
			copy.setValue(server.findAttribute(projectArea(fHost), "severity.count", null), Long.valueOf(count)); //$NON-NLS-1$
			((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(copy);
			ids[(int) count - 1] = "\"dcterms:identifier\":" + copy.getId() + ","; //$NON-NLS-1$ //$NON-NLS-2$
		}
		String query = collection() + "?oslc.select=dcterms:identifier&oslc.where=dcterms:title=%22Ordered%22&oslc.orderBy="; //$NON-NLS-1$
		// %2B is "+". Unencoded, it would be read as a space.
		String descending = get("application/json", "2.0", query + "-rtc_ext:severity.count"), ascending = get("application/json", "2.0", query + "%2Brtc_ext:severity.count"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(descending, descending.contains("\"oslc:totalCount\":3") && descending.indexOf(ids[2]) < descending.indexOf(ids[1]) && descending.indexOf(ids[1]) < descending.indexOf(ids[0])); //$NON-NLS-1$
		assertTrue(ascending, ascending.indexOf(ids[0]) < ascending.indexOf(ids[1]) && ascending.indexOf(ids[1]) < ascending.indexOf(ids[2]));
	}

	@Test
	public void serviceProviderIsAnsweredAsWholeOSLCJSON20() throws Exception {
		String services = get("application/json", "2.0", collection() + "/services"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(services, services.startsWith("200 ")); //$NON-NLS-1$
		// substring(4) drops the "200 " before the JSON is parsed.
		com.fasterxml.jackson.databind.JsonNode provider = new com.fasterxml.jackson.databind.ObjectMapper().readTree(services.substring(4));
		assertEquals("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", provider.get("prefixes").get("calm").asText()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void serviceProvidersAndCatalogAreAnsweredAsRDFXMLUnderTheOSLCAlias() throws Exception {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (String name : new String[] { "Catalogued A", "Catalogued B" }) { //$NON-NLS-1$ //$NON-NLS-2$
			// Two more project areas, each initialized before its provider is requested.
			com.ibm.team.repository.common.IItemHandle area = (com.ibm.team.repository.common.IItemHandle) fHost.addProjectArea(name, projectArea(fHost));
			fHost.initializeProjectArea(area);
			ids.add(area.getItemId().getUuidValue());
		}
		String oslc = "http://127.0.0.1:" + fHost.getPort() + "/oslc/"; //$NON-NLS-1$ //$NON-NLS-2$
		for (String id : ids) {
			HttpURLConnection provider = (HttpURLConnection) new URL(oslc + "contexts/" + id + "/workitems/services").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
			provider.setRequestProperty("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			String rdf = new String(provider.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(rdf, rdf.contains("rdf:about=\"" + oslc + "contexts/" + id + "/workitems/services\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		HttpURLConnection catalog = (HttpURLConnection) new URL(oslc + "catalog").openConnection(); //$NON-NLS-1$
		catalog.setRequestProperty("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		String rdf = new String(catalog.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The catalog names each provider at its ".xml" location, unlike the provider's own
		// rdf:about.
		for (String id : ids)
			assertTrue(rdf, rdf.contains("rdf:about=\"" + oslc + "contexts/" + id + "/workitems/services.xml\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The status, Last-Modified header and body of an OSLC 2.0 JSON POST. */
	private static String post(String path, String body) throws Exception {
		return send("POST", path, body); //$NON-NLS-1$
	}

	/** The status, Last-Modified header and body of an OSLC 2.0 JSON request of the method. */
	private static String send(String method, String path, String body) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		// setDoOutput allows a body for every method. Statuses of 400 and above are read from the
		// error stream.
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// The Last-Modified value reads "null" when the header is absent, as it is for a new
		// draft.
		return status + " " + connection.getHeaderField("Last-Modified") + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String typeReference() throws Exception {
		return "\"dcterms:type\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/types/" + projectArea(fHost).getItemId().getUuidValue() + "/defect\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void draftOfANewWorkItemIsCreatedWithoutAModifiedDate() throws Exception {
		String draft = post("contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/drafts/workitems", "{" + typeReference() + ",\"dcterms:title\":\"Half done\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// "201 null ": a new draft answers no Last-Modified header.
		assertTrue(draft, draft.startsWith("201 null ") && draft.contains("\"dcterms:title\":\"Half done\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A saved draft names its comments at the draft's own address, as the drafts handler's path binds it. */
	@Test
	public void draftNamesItsCommentsAtItsAddress() throws Exception {
		String draft = post("contexts/" + projectArea(fHost).getItemId().getUuidValue() + "/drafts/workitems", "{" + typeReference() + ",\"dcterms:title\":\"Commented\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A draft's comments are located under /drafts/_<id>/comments.
		assertTrue(draft, draft.matches("(?s).*\"rtc_ext:comments\":\\{\"rdf:resource\":\"[^\"]*/drafts/_[\\w-]+/comments\".*")); //$NON-NLS-1$
	}

	@Test
	public void startCreatesTheService() {
		assertTrue(fHost.getService(IOSLCService.class.getName()) instanceof OSLCService);
	}

	@Test
	public void pathWithoutResourceHandlerIsNotFound() throws Exception {
		// GET and DELETE of a path with no handler both answer 404.
		assertEquals(404, status("GET", "nothing/here.json")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, status("DELETE", "nothing")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
