package com.ibm.team.workitem.service.internal.roa.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IRestService;
import com.ibm.team.workitem.service.internal.HostTests;

/** Work items changed, created and drafted through roa's PUT and POST. */
public class WorkItemChangeTest extends HostTests {

	/**
	 * Shared by all tests in the class and set once in setUpClass, so a test must not depend on
	 * another test's changes to the work items it creates.
	 */
	private static IWorkItemServer fServer;
	private static IProjectArea fArea;
	private static String fProjectArea, fCategory;

	@BeforeClass
	public static void setUpClass() throws Exception {
		IProjectArea projectArea = fArea = projectArea(fHost);
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fProjectArea = projectArea.getItemId().getUuidValue();
		// The first category the server finds; newWorkItem ends with "categories/" so that callers
		// append this id to complete a valid category reference.
		fCategory = fServer.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue();
	}

	/**
	 * Sends one request to the roa service on the local host and returns the connection with the
	 * status not yet read; callers read it through getResponseCode or body.
	 */
	private static HttpURLConnection send(String method, String path, String form, String ifMatch) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/" + IRestService.SERVICE_ALIAS + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setRequestMethod(method);
		// A null ifMatch sends no If-Match header, so the request is unconditional.
		if (ifMatch != null)
			connection.setRequestProperty("If-Match", ifMatch); //$NON-NLS-1$
		// Headers are set before getOutputStream, because opening the output stream connects and
		// later header changes are refused. A null form sends no body at all.
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			// The form is written as given, so callers must URL-encode values themselves; for
			// example "Aged+again" arrives as "Aged again".
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	/**
	 * Statuses of 400 and above carry their body on the error stream, since getInputStream would
	 * throw there. An error with no body yields null, which becomes the empty string.
	 */
	private static String body(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	/**
	 * Left ending in "categories/" on purpose: appending fCategory gives a complete work item, and
	 * appending anything else gives a bad category.
	 */
	private static String newWorkItem() {
		return "projectArea=projectAreas/" + fProjectArea + "&type=types/" + fProjectArea + "/defect&category=categories/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Creates and stores a defect through the work item server rather than through roa.
	 */
	private static IWorkItem saved(String summary) throws Exception {
		return create(fServer, fArea, "defect", summary); //$NON-NLS-1$
	}

	@Test
	public void putChangesTheTitleAndRunsTheWorkflowAction() throws Exception {
		IWorkItem workItem = saved("Crash"); //$NON-NLS-1$
		String path = "workitems/" + workItem.getId() + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
		// An If-Match that does not match the work item's entity tag is refused with 412. The
		// later PUTs send none and are not conditional.
		assertEquals(412, send("PUT", path, "dc:title=Stale", "\"other\"").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The title change and the workflow action go in one PUT and are applied together.
		HttpURLConnection connection = send("PUT", path, "dc:title=Renamed&_action=simple.action.resolve", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, connection.getResponseCode());
		// The answer to a PUT is the changed work item itself.
		assertTrue(body(connection).contains(">Renamed</dc:title>")); //$NON-NLS-1$
		IWorkItem stored = fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null);
		assertEquals("Renamed", stored.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertEquals("simple.state.resolved", stored.getState2().getStringIdentifier()); //$NON-NLS-1$
		// an enumeration value and a resolution are given by their ids
		assertEquals(200, send("PUT", path, "priority=priority.literal.high", null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An id that names no literal of the enumeration is refused with 400, and the priority
		// keeps the value set by the previous PUT, as the next line checks.
		assertEquals(400, send("PUT", path, "priority=priority.literal.nosuch", null).getResponseCode()); // no literal of the enumeration //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("priority.literal.high", fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getPriority().getStringIdentifier()); //$NON-NLS-1$
		IWorkItem task = create(fServer, fArea, "task", "Fix me"); //$NON-NLS-1$ //$NON-NLS-2$
		// The resolution is accepted because the resolve action of the task workflow offers it.
		assertEquals(200, send("PUT", "workitems/" + task.getId() + ".xml", "_action=resolving.action.resolve&resolution=resolving.resolution.fixed", null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("resolving.resolution.fixed", fServer.findWorkItemById(task.getId(), IWorkItem.FULL_PROFILE, null).getResolution2().getStringIdentifier()); //$NON-NLS-1$
		// with an action, a resolution that the action does not offer gives way to its first one
		assertTrue(body(send("PUT", "workitems/" + create(fServer, fArea, "task", "Fix too").getId() + ".xml", "_action=resolving.action.resolve&resolution=nosuch", null)).contains("/resolutions/resolving.resolution.fixed\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// a new type brings its workflow and its custom attributes
		assertEquals(200, send("PUT", path, "type=types/" + fProjectArea + "/task", null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Changing the type from defect to task moves the work item into the task workflow's open
		// state, even though it was resolved before. It also gives the work item the voting
		// attribute of the new type.
		IWorkItem changed = fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null);
		assertEquals("task resolving.state.open true", changed.getWorkItemType() + " " + changed.getState2().getStringIdentifier() //$NON-NLS-1$ //$NON-NLS-2$
				+ " " + changed.hasAttribute(fServer.findAttribute(fArea, "com.ibm.team.workitem.attribute.voting.upvoters", null))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A work item that holds a literal which the process has archived is read with it, and saved. */
	@Test
	public void workItemHoldingAnArchivedLiteralIsReadAndSaved() throws Exception {
		IWorkItem workItem = saved("Aged"); //$NON-NLS-1$
		// Set through the server, not through roa: roa refuses a literal that is not offered, as
		// the 400 in the previous test shows.
		workItem.setPriority(Identifier.create(IPriority.class, "priority.literal.old")); // archived in the process //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		String path = "workitems/" + workItem.getId() + ".json"; //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection read = send("GET", path, null, null); //$NON-NLS-1$
		assertEquals(200, read.getResponseCode());
		// A GET still shows the archived literal instead of dropping it.
		assertTrue(body(read).contains("/priority/priority.literal.old\"")); //$NON-NLS-1$
		// A PUT of another attribute must succeed while the stored priority is archived.
		assertEquals(200, send("PUT", path, "dc:title=Aged+again", null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A PUT gives an HTML attribute plain text, which is kept as it was written, markup characters included. */
	@Test
	public void putKeepsTheTextOfAnHTMLAttribute() throws Exception {
		IWorkItem workItem = saved("Plain"); //$NON-NLS-1$
		// The title is URL-encoded and sent as plain text. It must come back with the same
		// characters, not parsed as markup.
		assertEquals(200, send("PUT", "workitems/" + workItem.getId() + ".json", "dc:title=" + java.net.URLEncoder.encode("a < b && <i>c</i>", "UTF-8"), null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("a < b && <i>c</i>", fServer.findWorkItemById(workItem.getId(), IWorkItem.FULL_PROFILE, null).getHTMLSummary().getPlainText()); //$NON-NLS-1$
	}

	/** The hover shows a title given by a PUT as it was written: its markup characters are escaped once. */
	@Test
	public void hoverShowsAPutTitleAsWritten() throws Exception {
		int id = saved("Valve").getId(); //$NON-NLS-1$
		assertEquals(200, send("PUT", "workitems/" + id + ".json", "dc:title=" + java.net.URLEncoder.encode("Valve <B> & \"C\"", "UTF-8"), null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String hover = body(send("GET", "workitems/" + id + ".hover.html", null, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Each markup character is escaped exactly once, for example "<" becomes "&lt;" and not
		// "&amp;lt;".
		assertTrue(hover, hover.contains(">" + id + ": Valve &lt;B&gt; &amp; &quot;C&quot;</a>")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void postCreatesAWorkItemAndRefusesABadValue() throws Exception {
		// A POST answers 201 together with the new work item's representation.
		HttpURLConnection connection = send("POST", "workitems.xml", newWorkItem() + fCategory + "&dc:title=Posted", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(201, connection.getResponseCode());
		String body = body(connection);
		// Captures the numeric id of the new work item, which findWorkItemById and the later GET
		// take.
		Matcher id = Pattern.compile("<id attribute=\"[^\"]*\">(\\d+)</id>").matcher(body); //$NON-NLS-1$
		assertTrue(body, id.find() && body.contains(">Posted</dc:title>")); //$NON-NLS-1$
		assertEquals("Posted", fServer.findWorkItemById(Integer.parseInt(id.group(1)), IWorkItem.FULL_PROFILE, null).getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertTrue(body(send("GET", "workitems/" + id.group(1) + ".json", null, null)).contains("\"value\":\"Posted\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The category "categories/x" names no category, so the POST is refused with 400 and the
		// message names the category.
		connection = send("POST", "workitems.json", newWorkItem() + "x", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(400, connection.getResponseCode());
		assertTrue(body(connection).contains("category")); //$NON-NLS-1$
		// A project area alone, with no type, is not enough to create a work item.
		assertEquals(400, send("POST", "workitems.json", "projectArea=projectAreas/" + fProjectArea, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A draft keeps the work item's links; roa reads it and a PUT makes a new draft of it. */
	@Test
	public void draftIsReadFromItsContentAndChangedIntoANewDraft() throws Exception {
		// A working copy of the stored work item. Its edits go only into the draft, and the stored
		// summary stays "Draft me", as checked at the end.
		IWorkItem copy = (IWorkItem) fServer.findWorkItemById(saved("Draft me").getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$
		copy.setHTMLSummary(XMLString.createFromPlainText("Half done")); //$NON-NLS-1$
		// saveWorkItemAsDraft and loadDraftWorkItem are methods of the WorkItemServer
		// implementation, not of IWorkItemServer, hence the cast of the library.
		WorkItemServer server = (WorkItemServer) WorkItemServerLibraries.getLibrary((IAuditableServer) fHost.getService(IAuditableServer.class.getName()), IWorkItemServer.class);
		IWorkItemReferences references = fServer.resolveWorkItemReferences(copy, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(saved("Parent"))); //$NON-NLS-1$
		references.add(WorkItemEndPoints.RELATED_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(saved("Related"))); //$NON-NLS-1$
		UUID draftId = server.saveWorkItemAsDraft(copy, references);
		// loadDraftWorkItem fills the array's single slot with the draft's references.
		IWorkItemReferences[] drafted = new IWorkItemReferences[1];
		server.loadDraftWorkItem(draftId, drafted);
		assertEquals(1, drafted[0].getReferences(WorkItemEndPoints.PARENT_WORK_ITEM).size());
		assertEquals(1, drafted[0].getReferences(WorkItemEndPoints.RELATED_WORK_ITEM).size());
		String draft = body(send("GET", "drafts/" + draftId.getUuidValue() + ".xml", null, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A draft is addressed as drafts/ followed by its UUID value.
		assertTrue(draft, draft.contains(">Half done</dc:title>") && draft.contains("href=\"drafts/" + draftId.getUuidValue() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = send("PUT", "drafts/" + draftId.getUuidValue() + ".xml", "dc:title=Three+quarters", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(200, connection.getResponseCode());
		// A PUT of a draft answers a new draft with a different id and leaves the old one in
		// place. The pattern expects ids that start with an underscore.
		Matcher href = Pattern.compile("href=\"(drafts/_\\w+)\"").matcher(body(connection)); //$NON-NLS-1$
		assertTrue(href.find() && !href.group(1).endsWith(draftId.getUuidValue()));
		assertTrue(body(send("GET", href.group(1) + ".xml", null, null)).contains(">Three quarters</dc:title>")); //$NON-NLS-1$ //$NON-NLS-2$
		// Neither draft changes the stored work item.
		assertEquals("Draft me", fServer.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null).getHTMLSummary().getPlainText()); //$NON-NLS-1$
	}

	@Test
	public void draftOfANewWorkItemIsPosted() throws Exception {
		// A POST to drafts creates a draft with status 201, the same status as a new work item.
		HttpURLConnection connection = send("POST", "drafts.xml", newWorkItem() + fCategory + "&dc:title=Not+saved+yet", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(201, connection.getResponseCode());
		Matcher href = Pattern.compile("href=\"(drafts/_\\w+)\"").matcher(body(connection)); //$NON-NLS-1$
		assertTrue(href.find());
		assertTrue(body(send("GET", href.group(1) + ".xml", null, null)).contains(">Not saved yet</dc:title>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void commentsAndSubscribersAreSubResources() throws Exception {
		IWorkItem copy = (IWorkItem) fServer.findWorkItemById(saved("Discussed").getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$
		// Comments are numbered from 0 in roa paths, so this comment is comments/0.
		copy.getComments().append(copy.getComments().createComment(copy.getCreator(), XMLString.createFromPlainText("First"))); //$NON-NLS-1$
		copy.getSubscriptions().add(copy.getCreator());
		fServer.saveWorkItem2(copy, null, null);
		String path = "workitems/" + copy.getId(); //$NON-NLS-1$
		assertTrue(body(send("GET", path + "/comments/0.xml", null, null)).contains(">First</summary>")); //$NON-NLS-1$ //$NON-NLS-2$
		// A posted comment takes its text from the "text" form field.
		assertEquals(201, send("POST", path + "/comments.xml", "text=Second", null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(2, fServer.findWorkItemById(copy.getId(), IWorkItem.FULL_PROFILE, null).getComments().getContents().length);
		// With two comments only indices 0 and 1 exist. Index 2 is answered with 400, not 404.
		assertEquals(400, send("GET", path + "/comments/2.xml", null, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// Subscribers are listed as contributor references.
		assertTrue(body(send("GET", path + "/subscriptions.json", null, null)).contains("\"href\":\"contributors/" + copy.getCreator().getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A posted link answers its artifact or URI, its end and its link type, and is read back with the work item's links. */
	@Test
	public void linksArePostedToAWorkItem() throws Exception {
		// The links of "Blocker" are posted to, and blocked holds the UUID of the work item on the
		// other end.
		String path = "workitems/" + saved("Blocker").getId() + "/links.json", blocked = saved("Blocked").getItemId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The end is named by its id and the other side by a work item reference. The answer
		// reports the link type that the end implies.
		HttpURLConnection connection = send("POST", path, "workItemEndPoint=blocksWorkItem&artifact=workitems/" + blocked, null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(201, connection.getResponseCode());
		String body = body(connection);
		assertTrue(body, body.contains("\"reference\":\"workitems/" + blocked + "\"") && body.contains("\"source\":{\"attribute\":\"attributes/link/source\",\"value\":false}") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& body.contains("\"reference\":\"linkTypes/com.ibm.team.workitem.linktype.blocksworkitem\"")); //$NON-NLS-1$
		// A URI end takes a uri and an optional comment instead of an artifact.
		connection = send("POST", path, "workItemEndPoint=relatedArtifact&uri=http://example.org/spec.html&comment=The%20spec", null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(201, connection.getResponseCode());
		assertTrue(body(connection).contains("\"value\":\"http://example.org/spec.html\"")); //$NON-NLS-1$
		body = body(send("GET", path, null, null)); //$NON-NLS-1$
		assertTrue(body, body.contains("workitems/" + blocked) && body.contains("linkTypes/com.ibm.team.workitem.linktype.relatedartifact")); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown end is refused with 400.
		assertEquals(400, send("POST", path, "workItemEndPoint=nosuchEnd&artifact=workitems/" + blocked, null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		// A work item end given a uri instead of an artifact is refused with 400.
		assertEquals(400, send("POST", path, "workItemEndPoint=parentWorkItem&uri=http://example.org/spec.html", null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A PUT of a work item's links replaces the links that its links collection lists and keeps its attachments, which that collection does not list. */
	@Test
	public void linksPutKeepTheAttachments() throws Exception {
		IWorkItem copy = (IWorkItem) fServer.findWorkItemById(saved("Attached").getId(), IWorkItem.FULL_PROFILE, null).getWorkingCopy(); //$NON-NLS-1$
		IWorkItemReferences references = fServer.resolveWorkItemReferences(copy, null);
		IAttachment attachment = fServer.createAttachment(fArea, null);
		attachment.setName("kept.txt"); //$NON-NLS-1$
		// The attachment gets one byte of content, so it has something to store.
		attachment.setContent(((IContentService) fHost.getService(IContentService.class.getName())).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(new byte[1]), 1)); //$NON-NLS-1$ //$NON-NLS-2$
		references.add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(fServer.saveAttachment(attachment, null)));
		// This related link must disappear, because the PUT below lists only a parent link.
		references.add(WorkItemEndPoints.RELATED_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(saved("Unrelated"))); //$NON-NLS-1$
		fServer.saveWorkItem2(copy, references, null);
		// One link is a form of its own. It is encoded here and again below as the value of
		// "links", so that its "&" and "=" survive the outer form's decoding.
		String link = URLEncoder.encode("workItemEndPoint=parentWorkItem&artifact=workitems/" + saved("New parent").getItemId().getUuidValue(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, send("PUT", "workitems/" + copy.getId() + ".json", "links=" + URLEncoder.encode(link, "UTF-8"), null).getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		references = fServer.resolveWorkItemReferences(copy, null);
		assertEquals(1, references.getReferences(WorkItemEndPoints.PARENT_WORK_ITEM).size());
		// Links of the listed collection are replaced, not merged.
		assertEquals(0, references.getReferences(WorkItemEndPoints.RELATED_WORK_ITEM).size());
		// Attachments are not part of the links collection, so the PUT keeps them.
		assertEquals(1, references.getReferences(WorkItemEndPoints.ATTACHMENT).size());
	}
}
