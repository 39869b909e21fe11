/*
 * Sends real HTTP requests to the OSLC service of a shared test host and checks the status codes
 * and bodies it returns, using substring, regex or exact matches. Most tests first seed the host
 * through its Java services (IWorkItemServer, IContentService, IRepositoryItemService) and then
 * read back what the OSLC handlers answer for those items. request builds each call to the service
 * path and joins the status and body into one string, such as "404 not found", so assertions can
 * test prefixes like "404 ". get is its JSON GET shorthand, and at follows absolute addresses
 * taken out of earlier answers. fHost is static and shared by all tests, so items one test saves
 * stay visible to later ones.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and runs further OSLC resource handlers over HTTP: access
 * control, delegated UI modules, queries, workflows, and a work item created, changed and deleted.
 */
public class MoreResourceHandlersTest extends HostTests {

	/** The status and the body of a request of the path under the OSLC service, in OSLC 2.0 JSON (or the type accepted). */
	private static String request(String method, String path, String accept, String json) throws Exception {
		// The service path is /service/ followed by the fully qualified name of IOSLCService. The
		// path is appended unescaped, so callers escape query characters themselves, as the %3D,
		// %3C and %7B in later paths do.
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		// Redirects are not followed, so a 3xx answer shows up as its own status and is not
		// replaced by the body of its target.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Accept", accept); //$NON-NLS-1$
		// Every request sends the OSLC 2.0 header. With it, the JSON answers use the dcterms: and
		// rtc_cm: keys the assertions look for. The older dc: keys appear only when the
		// change-request media type is requested.
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		// A null json means no body is sent, so GET and DELETE calls go out without Content-Type
		// or output.
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			// The body is written as UTF-8 to match the declared JSON type, and getResponseCode
			// below then completes the exchange.
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// For codes of 400 and above, the body is in the error stream, because getInputStream
		// would throw. That stream is null when the server sent no body, so an empty string is
		// used instead.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// Joining with a single space means an error answer with an empty body becomes, for
		// example, "404 ". startsWith("404 ") still holds, and equals can compare status and text
		// together, as in "200 true".
		return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * This shorthand for a JSON GET is the probe most tests use.
	 */
	private static String get(String path) throws Exception {
		return request("GET", path, "application/json", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The body of a GET of the item location as OSLC lists it, in OSLC 2.0 JSON; any status but 200 fails. */
	private static String at(String location) throws Exception {
		// location is an absolute URL taken from an answer, so it is opened as given, without the
		// service prefix. There is no error-stream fallback and no status in the result: an error
		// code surfaces as an IOException from getInputStream.
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The accessControl resource answers a plain true or false for a context id, and it refuses
	 * JSON.
	 */
	@Test
	public void accessControlTellsWhetherTheUserIsInTheContext() throws Exception {
		// With text/plain, the whole answer is the word, so the full string is compared. The
		// host's own project area answers true.
		assertTrue(request("GET", "accessControl/" + projectArea(fHost).getItemId().getUuidValue(), "text/plain", null).equals("200 true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// For an id the test expects no context to have, the check still answers 200 with false,
		// not 404.
		assertTrue(request("GET", "accessControl/_0000aaaabbbbccccddddeeeeffff0000", "text/plain", null).equals("200 false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Asking for the same resource as JSON gives 406, so this resource answers only the plain
		// text type.
		assertTrue(get("accessControl/" + projectArea(fHost).getItemId().getUuidValue()).startsWith("406 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The module path under the service, and its /oslc alias, both hand the request on to the web
	 * UI module path.
	 */
	@Test
	public void delegatedUIModuleIsForwardedToTheWebModule() throws Exception {
		// the web UI's module (/_ajax-modules/...) is the host's: its stand-in names what the forward asked for
		String module = get("modules/" + projectArea(fHost).getItemId().getUuidValue() + "/m1?type=defect"); //$NON-NLS-1$ //$NON-NLS-2$
		// The type=defect query travels with the forward unchanged. Only the service prefix and
		// the project id are replaced by the /_ajax-modules/ path.
		assertTrue(module, module.equals("200 Web UI module /_ajax-modules/m1?type=defect")); //$NON-NLS-1$
		// the same through the /oslc alias, where the project's addresses point
		URL alias = new URL("http://127.0.0.1:" + fHost.getPort() + "/oslc/modules/" + projectArea(fHost).getItemId().getUuidValue() + "/m2?type=task"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// openStream sends no Accept or OSLC header, and the answer has no status prefix because
		// request is not used here. The alias still reaches the same module text.
		assertEquals("Web UI module /_ajax-modules/m2?type=task", new String(alias.openStream().readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	/**
	 * Posting to a module creates a draft, and the 201 answer points at the web module with the
	 * draft named in its address.
	 */
	@Test
	public void postedDelegatedUIModuleIsADraftNamedInTheModuleAddress() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		// The connection is built by hand rather than through request, because the Location header
		// of the 201 answer is needed and request discards headers.
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/modules/" + id + "/m1").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		post.setRequestMethod("POST"); //$NON-NLS-1$
		post.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		post.setDoOutput(true);
		// The body gives only a type and a title. Unlike the work item POST further down, it needs
		// no category to get 201.
		post.getOutputStream().write("{\"dcterms:type\":\"defect\",\"dcterms:title\":\"Drafted\"}".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		assertTrue(post.getResponseCode() == 201);
		// Following Location leads to the web module page, whose text carries the draft id and the
		// project area as query parameters.
		String page = new String(new URL(post.getHeaderField("Location")).openStream().readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
		// The draft id is an underscore followed by word characters or dashes. For example,
		// draftId=_ab-12&projectAreaId=<project uuid> matches.
		assertTrue(page, page.matches("Web UI module /_ajax-modules/m1\\?draftId=_[\\w-]+&projectAreaId=" + id)); //$NON-NLS-1$
		// replaceAll keeps only the text between draftId= and the next &, and the drafts resource
		// for that id returns the title that was posted.
		assertTrue(get("drafts/" + page.replaceAll(".*draftId=([^&]+).*", "$1")).contains("\"dcterms:title\":\"Drafted\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * A query descriptor saved straight into the item store must appear in the OSLC listing, in
	 * Atom, in JSON and at its listed address.
	 */
	@Test
	public void savedQueryIsListed() throws Exception {
		// The descriptor is created and saved through the repository item service, not through
		// OSLC, so the listing has to pick it up from storage.
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName("Open defects"); //$NON-NLS-1$
		query.setQueryType("com.ibm.team.workitem.query.type.workitem"); //$NON-NLS-1$
		query.setProjectArea(projectArea(fHost));
		// An AND term with no operands gives the descriptor an expression. The test exercises only
		// its listing and answers.
		query.setExpression(new Term(Term.Operator.AND));
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(query);
		String queries = get("queries"); //$NON-NLS-1$
		// A totalCount of 1 holds only while no other test saves a query on the shared host. The
		// closing quote after the uuid makes it match only the whole id.
		assertTrue(queries, queries.contains("\"oslc:totalCount\":1") && queries.contains("QueryDescriptor/" + query.getItemId().getUuidValue() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Atom renders the descriptor's name as a text title element.
		assertTrue(request("GET", "queries/" + query.getItemId().getUuidValue(), "application/atom+xml", null).contains("<title type=\"text\">Open defects</title>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(get("queries/" + query.getItemId().getUuidValue()).contains("\"dcterms:title\":\"Open defects\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// (?s) lets .* cross line breaks. Because the leading .* is greedy, the last rdf:resource
		// URL containing QueryDescriptor/ is captured, and with one query that is the only one. at
		// then fetches it to show that the listed address resolves.
		assertTrue(at(queries.replaceAll("(?s).*\"rdf:resource\":\"([^\"]*QueryDescriptor/[^\"]*)\".*", "$1")).contains("\"dcterms:title\":\"Open defects\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Workflow states and actions are listed under their workflow path, and an unknown workflow
	 * answers 404.
	 */
	@Test
	public void workflowStatesAndActionsAreListedAndUnknownWorkflowsAreNotFound() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		// The path gives the project area uuid, then the workflow id, then states or actions. Each
		// listed member is addressed under its workflow path.
		String states = get("workflows/" + id + "/simple.workflow/states"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(states, states.startsWith("200 ") && states.contains("/simple.workflow/states/simple.state.open\"") && states.contains("/simple.workflow/states/simple.state.resolved\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String actions = get("workflows/" + id + "/simple.workflow/actions"); //$NON-NLS-1$ //$NON-NLS-2$
		// The actions listing carries both the action addresses and an Action type ending in
		// cm/1.0/Action.
		assertTrue(actions, actions.contains("/simple.workflow/actions/simple.action.start\"") && actions.contains("cm/1.0/Action\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// the simple workflow has no reopen action: its reopen alias lists none
		assertTrue(get("workflows/" + id + "/simple.workflow/actions?alias=reopen").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A workflow id the process does not define answers 404, not an empty list.
		assertTrue(get("workflows/" + id + "/nothing/states").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Without a workflow in the path, the type (or type category) parameter names the workflow, whose path its members keep. */
	@Test
	public void workflowOfATypeIsListedUnderTheProjectArea() throws Exception {
		// The paths below leave out the workflow segment, so a parameter has to pick the workflow.
		String id = projectArea(fHost).getItemId().getUuidValue();
		// type=task picks the workflow of the task type. state narrows the actions to those
		// leaving the open state, so resolve is listed and reopen is not.
		String actions = get("workflows/" + id + "/actions?type=task&state=resolving.state.open"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(actions, actions.startsWith("200 ") && actions.contains("/resolving.workflow/actions/resolving.action.resolve\"") && !actions.contains("resolving.action.reopen\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// With neither a workflow in the path nor a type parameter, nothing selects a workflow,
		// and the answer is 400.
		assertTrue(get("workflows/" + id + "/states").startsWith("400 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * A work item goes through POST, PUT, GET and DELETE over OSLC, and the same category link is
	 * needed for both writes.
	 */
	@Test
	public void workItemIsCreatedChangedAndDeletedThroughOSLC() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The filedAgainst value links to the first category the server finds for the project
		// area, addressed through the /oslc alias.
		String category = "\"rtc_cm:filedAgainst\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/categories/" //$NON-NLS-1$ //$NON-NLS-2$
				+ server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue() + "\"}"; //$NON-NLS-1$
		// Only the missing filedAgainst separates this POST from the next one, which succeeds, so
		// a 500 here shows that creation fails without a category.
		assertTrue(request("POST", "contexts/" + id + "/workitems/defect", "application/json", "{\"dcterms:title\":\"Posted\"}").startsWith("500 ")); // no category //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String created = request("POST", "contexts/" + id + "/workitems/defect", "application/json", "{\"dcterms:title\":\"Posted\"," + category + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertTrue(created, created.startsWith("201 ") && created.contains("\"dcterms:title\":\"Posted\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// The numeric dcterms:identifier of the created item becomes the resources path. For
		// example, an answer with "dcterms:identifier":7 gives resources/7.
		String workItem = "resources/" + created.replaceAll("(?s).*\"dcterms:identifier\":(\\d+).*", "$1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The PUT repeats the category together with the new title.
		String changed = request("PUT", workItem, "application/json", "{\"dcterms:title\":\"Changed\"," + category + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// oslc.properties narrows the answer to the title, which is enough to see the change.
		assertTrue(changed, changed.startsWith("200 ") && get(workItem + "?oslc.properties=dcterms:title").contains("\"dcterms:title\":\"Changed\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(request("DELETE", workItem, "application/json", null).startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// After DELETE, a GET of the same identifier answers 404.
		assertTrue(get(workItem).startsWith("404 ")); //$NON-NLS-1$
	}
	/**
	 * An attachment saved and linked through the Java services is then listed, served, renamed and
	 * deleted over OSLC.
	 */
	@Test
	public void attachmentIsListedServedRenamedAndDeletedThroughOSLC() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The work item is saved only further down, together with the reference to the attachment.
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		byte[] bytes = "line one".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
		// The attachment is created for the project area. Its bytes are stored by IContentService
		// and then set as its content.
		IAttachment attachment = server.createAttachment(projectArea(fHost), null);
		attachment.setName("log.txt"); //$NON-NLS-1$
		attachment.setContent(((IContentService) fHost.getService(IContentService.class.getName())).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length)); //$NON-NLS-1$ //$NON-NLS-2$
		// The saved attachment is kept, because later paths use its item uuid and its number.
		attachment = server.saveAttachment(attachment, null);
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		// The attachment reference links the attachment to the work item before the single save.
		references.add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(attachment));
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		String path = "attachments/" + attachment.getItemId().getUuidValue(); //$NON-NLS-1$
		// A count of 1 relies on the other attachment test deleting its two attachments at its
		// end.
		String list = get("attachments"); //$NON-NLS-1$
		assertTrue(list, list.contains("\"oslc:totalCount\":1") && list.contains("Attachment/" + attachment.getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(request("GET", path, "*/*", null).equals("200 line one")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// getId gives the attachment's number, and addressing it by number serves the same content
		// as addressing it by uuid.
		assertEquals("200 line one", request("GET", "attachments/" + attachment.getId(), "*/*", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The rename body uses a plain title key, not dcterms:title.
		String renamed = request("PUT", path, "application/json", "{\"title\":\"renamed.txt\"}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The new name is read back through the auditable server rather than over OSLC, which
		// shows the rename reached storage.
		assertTrue(renamed, renamed.startsWith("200 ") && "renamed.txt".equals(server.getAuditableServer().resolveAuditable(attachment, IAttachment.FULL_PROFILE, null).getName())); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(request("DELETE", path, "application/json", null).startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(get(path).startsWith("404 ")); //$NON-NLS-1$
	}
	/**
	 * Each attachment has to answer its own title, description and content link in three formats,
	 * and a work item answer can embed its attachments' titles.
	 */
	@Test
	public void attachmentsAnswerTheirTitleDescriptionAndContentInEachFormat() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		// Two attachments make sure each answer carries its own values and not those of the first
		// one saved.
		IAttachment[] attachments = new IAttachment[2];
		for (int i = 0; i < attachments.length; i++) {
			byte[] bytes = ("text " + i).getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
			IAttachment attachment = server.createAttachment(projectArea(fHost), null);
			attachment.setName("file" + i + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
			attachment.setDescription("about " + i); //$NON-NLS-1$
			attachment.setContent(((IContentService) fHost.getService(IContentService.class.getName())).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length)); //$NON-NLS-1$ //$NON-NLS-2$
			attachments[i] = server.saveAttachment(attachment, null);
			references.add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(attachments[i]));
		}
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		for (int i = 0; i < attachments.length; i++) {
			// content is the /content/<content uuid> segment followed by the closing quote, so it
			// matches only a complete link.
			String path = "attachments/" + attachments[i].getId(), content = "/content/" + attachments[i].getContent().getContentId().getUuidValue() + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Each attachment is read three ways: OSLC 2.0 JSON, the older change-request JSON
			// with dc: keys, and RDF/XML.
			String json = get(path), json1 = request("GET", path, "application/x-oslc-cm-change-request+json", null), rdf = request("GET", path, "application/rdf+xml", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(json, json.contains("\"dcterms:title\":\"file" + i + ".txt\"") && json.contains("\"dcterms:description\":\"about " + i + "\"") && json.contains("\"rtc_cm:content\":{\"rdf:resource\":") && json.contains(content)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(json1, json1.contains("\"dc:title\":\"file" + i + ".txt\"") && json1.contains("\"dc:description\":\"about " + i + "\"") && json1.contains(content)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// In RDF the content link ends an empty element, so the quoted link is followed by />.
			assertTrue(rdf, rdf.contains(">file" + i + ".txt</dcterms:title>") && rdf.contains(">about " + i + "</dcterms:description>") && rdf.contains(content + "/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// The content link is cut out of the JSON answer and fetched directly. For index 1 it
			// must return the bytes "text 1".
			URL link = new URL(json.replaceAll("(?s).*\"rtc_cm:content\":\\{\"rdf:resource\":\"([^\"]+)\".*", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("text " + i, new String(link.openStream().readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
		}
		// %7B and %7D are { and }. The nested selection asks for the title of each attachment
		// linked to the work item, inside the work item's own answer.
		String titles = get("resources/" + workItem.getId() + "?oslc.properties=rtc_cm:com.ibm.team.workitem.linktype.attachment.attachment%7Bdcterms:title%7D"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(titles, titles.contains("\"dcterms:title\":\"file0.txt\"") && titles.contains("\"dcterms:title\":\"file1.txt\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the second attachment is renamed, and the following GET by number shows the new
		// title.
		assertTrue(request("PUT", "attachments/" + attachments[1].getId(), "application/json", "{\"title\":\"renamed.txt\"}").startsWith("200 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(get("attachments/" + attachments[1].getId()).contains("\"dcterms:title\":\"renamed.txt\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// The number 999 is expected to match no attachment, so the answer is 404.
		assertTrue(get("attachments/999").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$
		for (IAttachment attachment : attachments) // the host is shared: the attachment list test counts its own
			server.deleteAttachment(attachment, null);
	}

	/**
	 * Time sheet entries linked to a work item appear in its entry list and at their own
	 * addresses, with an unset time answered as null.
	 */
	@Test
	public void timeSheetOfAWorkItemListsItsEntries() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		ITimeSheetEntry[] entries = new ITimeSheetEntry[3];
		for (int i = 0; i < entries.length; i++) { // 1 h, 2 h and an unset time (-1), which is answered as null
			entries[i] = (ITimeSheetEntry) ITimeSheetEntry.ITEM_TYPE.createItem();
			// For i = 0 and 1 this gives 3600000 and 7200000 milliseconds; the last index gets -1.
			entries[i].setTimeSpent(new Duration(i < 2 ? 3600000 * (i + 1) : -1));
			((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(entries[i]);
			// Each entry is saved as an item first, so the WORK_TIME reference added to the work
			// item points at a stored entry.
			references.add(WorkItemEndPoints.WORK_TIME, IReferenceFactory.INSTANCE.createReferenceToItem(entries[i]));
		}
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		String list = get("resources/" + workItem.getId() + "/timeSheet/entry"); //$NON-NLS-1$ //$NON-NLS-2$
		// The entry list is a JSON array, so the body starts with [{. It must include the second
		// entry's address.
		assertTrue(list, list.startsWith("200 [{") && list.contains("TimeSheetEntry/" + entries[1].getItemId().getUuidValue() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i = 0; i < entries.length; i++) {
			String entry = get("timeSheetEntries/" + entries[i].getItemId().getUuidValue()); //$NON-NLS-1$
			// The trailing comma pins the whole value, so 3600000 cannot match the start of a
			// longer number, and -1 has to come back as null.
			assertTrue(entry, entry.contains("\"rtc_cm:timeSpent\":" + (i < 2 ? String.valueOf(3600000 * (i + 1)) : "null") + ",")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The generic /resource/itemOid/<item type>/<uuid> address reaches the same JSON as the
		// timeSheetEntries path.
		assertTrue(at("http://127.0.0.1:" + fHost.getPort() + "/resource/itemOid/com.ibm.team.workitem.TimeSheetEntry/" + entries[0].getItemId().getUuidValue()).contains("\"rtc_cm:timeSpent\":3600000,")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String timeSheet = get("resources/" + workItem.getId() + "/timeSheet"); //$NON-NLS-1$ //$NON-NLS-2$
		// For the time sheet itself, only the status is checked.
		assertTrue(timeSheet, timeSheet.startsWith("200 ")); //$NON-NLS-1$
	}

	/**
	 * The work item attribute catalogue is listed, single attributes are answered, and unknown
	 * types or attributes answer 404.
	 */
	@Test
	public void attributesOfATypeAreListedAndAnsweredAndUnknownOnesAreNotFound() throws Exception {
		// attributes/workItem answers a JSON array of attribute addresses under the same path.
		String attributes = get("attributes/workItem"); //$NON-NLS-1$
		assertTrue(attributes, attributes.startsWith("200 [") && attributes.contains("/attributes/workItem/summary\"") && attributes.contains("/attributes/workItem/category\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String summary = get("attributes/workItem/summary"); //$NON-NLS-1$
		// The summary attribute answers the identifier title, so the name in the path and the
		// identifier in the answer differ.
		assertTrue(summary, summary.contains("\"dcterms:identifier\":\"title\"") && summary.contains("\"dcterms:type\":\"mediumHtml\"") && summary.contains("\"rtc_cm:fullTextType\":\"text\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The id attribute is not full-text indexed, while summary is.
		assertTrue(get("attributes/workItem/id").contains("\"rtc_cm:fullTextType\":\"none\"")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(get("attributes/workItem/state").contains("\"rtc_cm:readOnly\":true")); //$NON-NLS-1$ //$NON-NLS-2$
		String unknown = get("attributes/nothing"); //$NON-NLS-1$
		// The 404 body names the type that was not found.
		assertTrue(unknown, unknown.startsWith("404 ") && unknown.contains("not found: nothing")); //$NON-NLS-1$ //$NON-NLS-2$
		// A known type with an unknown attribute also answers 404.
		assertTrue(get("attributes/workItem/nothing").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A type-scoped attribute answers its display title, its type and a value set, and its values
	 * depend on the work item type in the path.
	 */
	@Test
	public void attributeOfAWorkItemTypeAnswersItsTitleTypeAndValueSet() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The path is typeAttributes, the project area uuid and the work item type, followed by
		// the attribute's item uuid rather than its name.
		String path = "typeAttributes/" + projectArea(fHost).getItemId().getUuidValue() + "/defect/"; //$NON-NLS-1$ //$NON-NLS-2$
		// The priority attribute is looked up by its id "priority" and addressed by its uuid.
		String priority = get(path + server.findAttribute(projectArea(fHost), "priority", null).getItemId().getUuidValue()); //$NON-NLS-1$
		assertTrue(priority, priority.contains("\"dcterms:title\":\"Priority\"") && priority.contains("\"dcterms:type\":\"priority\"") && priority.contains("\"rtc_cm:enumeration\":true") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& priority.matches("(?s).*\"rtc_cm:valueSet\":\\[[^\\]]*/priority/priority.literal.high\".*")); //$NON-NLS-1$
		// An attribute uuid the test expects no attribute to have answers 404.
		assertTrue(get(path + "_0000aaaabbbbccccddddeeeeffff0000").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$
		// the value set of the state is the states of the type in the path, not of the default type
		String state = get(path.replace("/defect/", "/task/") + server.findAttribute(projectArea(fHost), "state", null).getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The task type uses the resolving workflow, so its states appear and none from the simple
		// workflow.
		assertTrue(state, state.contains("/resolving.workflow/states/resolving.state.open\"") && !state.contains("simple.workflow")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Allowed values for a new work item of a type are answered under both the allowedValues path
	 * and the trs path.
	 */
	@Test
	public void allowedValuesOfAnAttributeAreItsValuesForANewWorkItem() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		// Both address forms have to give the same answers, so each check runs once for each
		// prefix.
		for (String path : new String[] { "allowedValues/", "trs/allowedValues/" }) { //$NON-NLS-1$ //$NON-NLS-2$
			String priority = get(path + id + "/defect/priority"); //$NON-NLS-1$
			assertTrue(priority, priority.contains("/priority/priority.literal.high\"") && priority.contains("/priority/priority.literal.low\"")); //$NON-NLS-1$ //$NON-NLS-2$
			String none = get(path + id + "/defect/nothing"); // no such attribute: no values //$NON-NLS-1$
			// An unknown attribute still answers 200, only with no allowedValue entries.
			assertTrue(none, none.startsWith("200 ") && !none.contains("oslc:allowedValue")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The category values are the project area's categories, checked by the first one the
		// server finds.
		String categories = get("trs/allowedValues/" + id + "/defect/category"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		assertTrue(categories, categories.contains("Category/" + server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue())); //$NON-NLS-1$
	}

	/**
	 * The attributes of a saved work item are listed and count every attribute of the project
	 * area, and a type answers its title and category.
	 */
	@Test
	public void attributesOfAWorkItemAndItsTypeAreListed() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String attributes = get("workitems/" + workItem.getId() + "/attributes"); //$NON-NLS-1$ //$NON-NLS-2$
		// The expected count is whatever findAttributes returns for the project area. The closing
		// brace ends the number, so a count of 25 cannot match 250.
		assertTrue(attributes, attributes.contains("\"oslc:totalCount\":" + server.findAttributes(projectArea(fHost), null).size() + "}") //$NON-NLS-1$ //$NON-NLS-2$
				&& attributes.contains("Attribute/" + server.findAttribute(projectArea(fHost), "severity.note", null).getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		// The itemOid address of an attribute answers with its identifier, here severity.note.
		assertTrue(at("http://127.0.0.1:" + fHost.getPort() + "/resource/itemOid/com.ibm.team.workitem.Attribute/" + server.findAttribute(projectArea(fHost), "severity.note", null).getItemId().getUuidValue()).contains("\"dcterms:identifier\":\"severity.note\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String type = get("types/" + projectArea(fHost).getItemId().getUuidValue() + "/defect"); //$NON-NLS-1$ //$NON-NLS-2$
		// The type answers its display name as the title and defect as its category.
		assertTrue(type, type.contains("\"dcterms:title\":\"Defect\"") && type.contains("\"rtc_cm:category\":\"defect\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown type id answers 404.
		assertTrue(get("types/" + projectArea(fHost).getItemId().getUuidValue() + "/nothing").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The repository service is wrapped by a proxy, and unwrapping it exposes the ItemStore so
	 * tests can scan stored items directly.
	 */
	private static ItemStore items() {
		return (ItemStore) PlatformProxy.unwrap(fHost.getService(IRepositoryItemService.class.getName()));
	}

	/**
	 * This returns the uuid of the first stored item of the given type. get(0) throws if the store
	 * holds none.
	 */
	private static String idOf(Class<?> type) {
		return ((IItem) items().select(type::isInstance).get(0)).getItemId().getUuidValue();
	}

	/**
	 * Process and planning items answer titles computed from their own fields in Atom, JSON and
	 * RDF, and a mismatched type answers 400.
	 */
	@Test
	public void processAndPlanningItemsAreAnsweredWithTheTitlesTheirResourcesCompute() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The deliverable's name, 2.0, is also the title its answer must carry.
		IDeliverable deliverable = server.saveDeliverable(server.createDeliverable(projectArea(fHost), "2.0", null), null); //$NON-NLS-1$
		ITimeSheetEntry entry = (ITimeSheetEntry) ITimeSheetEntry.ITEM_TYPE.createItem();
		// The entry's time code is what its answer gives as its title.
		entry.setTimeCode("Coding"); //$NON-NLS-1$
		((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(entry);
		// Each pair holds a resource path and the title its answers must show. The team area and
		// the iteration are items already in the host, found with idOf.
		String[][] titles = { { "projectAreas/" + projectArea(fHost).getItemId().getUuidValue(), "Example Project" }, { "teamAreas/" + idOf(ITeamArea.class), "Example Team" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{ "iterations/" + idOf(IIteration.class), "Release 1" }, { "deliverables/" + deliverable.getItemId().getUuidValue(), "2.0" }, { "timeSheetEntries/" + entry.getItemId().getUuidValue(), "Coding" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String[] each : titles) {
			// Atom carries the title as a text title element.
			String atom = request("GET", each[0], "application/atom+xml", null); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(atom, atom.startsWith("200 ") && atom.contains("<title type=\"text\">" + each[1] + "</title>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// and the attributes that their resources compute, in JSON 2.0 and RDF
			assertTrue(get(each[0]), get(each[0]).contains("\"dcterms:title\":\"" + each[1] + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
			// RDF/XML carries the same title as a dcterms:title element.
			assertTrue(request("GET", each[0], "application/rdf+xml", null).contains(">" + each[1] + "</dcterms:title>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// The iteration's identifier, release1, is separate from its title.
		assertTrue(get(titles[2][0]).contains("\"dcterms:identifier\":\"release1\"")); //$NON-NLS-1$
		// A deliverable links back to its project area through the /oslc alias address.
		assertTrue(get(titles[3][0]).contains("\"rtc_cm:projectArea\":{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/projectAreas/" + projectArea(fHost).getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		String wrongType = get("iterations/" + deliverable.getItemId().getUuidValue()); //$NON-NLS-1$
		// A deliverable uuid asked for under iterations answers 400 naming both types, not 404.
		assertTrue(wrongType, wrongType.startsWith("400 ") && wrongType.contains("is of type Deliverable, but type Iteration was expected")); //$NON-NLS-1$ //$NON-NLS-2$
		// A team area uuid the test expects no item to have answers 404.
		assertTrue(get("teamAreas/_0000aaaabbbbccccddddeeeeffff0000").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The contributors and categories collections are listed over OSLC.
	 */
	@Test
	public void contributorsAndCategoriesAreListed() throws Exception {
		String contributors = get("contributors"); //$NON-NLS-1$
		// The closing quote makes each user address match only in full.
		assertTrue(contributors, contributors.contains("/users/jdoe\"") && contributors.contains("/users/jroe\"")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String categories = get("categories"); //$NON-NLS-1$
		// Two categories exist for the project area on the shared host, and the first one the
		// server finds must be listed.
		assertTrue(categories, categories.contains("\"oslc:totalCount\":2") && categories.contains("Category/" + server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0).getItemId().getUuidValue() + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The categories of a project area are found by it, as an OSLC client asks for them. */
	@Test
	public void categoriesAreFoundByTheirProjectArea() throws Exception {
		// %3D, %3C and %3E are =, < and >, so the where clause reads rtc_cm:projectArea=<project
		// area URL>.
		String categories = get("categories?oslc.where=rtc_cm:projectArea%3D%3Chttp://127.0.0.1:" + fHost.getPort() + "/oslc/projectAreas/" + projectArea(fHost).getItemId().getUuidValue() + "%3E"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Filtering by the project area gives the same two categories as the unfiltered list.
		assertTrue(categories, categories.startsWith("200 ") && categories.contains("\"oslc:totalCount\":2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Content stored by IContentService is served raw by its id, and an unknown id answers 404.
	 */
	@Test
	public void storedContentIsServedAndUnknownContentIsNotFound() throws Exception {
		byte[] bytes = "two words".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
		// The content id that storeContent returns is what the contents path takes.
		String id = ((IContentService) fHost.getService(IContentService.class.getName())).storeContent("text/plain", "UTF-8", new ByteArrayInputStream(bytes), bytes.length).getContentId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("200 two words", request("GET", "contents/" + id, "*/*", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(get("contents/_0000aaaabbbbccccddddeeeeffff0000").startsWith("404 ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The collection shape and the time sheet entry shape name what they describe in different
	 * JSON forms.
	 */
	@Test
	public void collectionAndTimeSheetEntryShapesDescribeTheirResources() throws Exception {
		String id = projectArea(fHost).getItemId().getUuidValue();
		String collection = get("shapes/workitemCollection/" + id); //$NON-NLS-1$
		// A collection shape describes the context's workitems address as a one-element array.
		assertTrue(collection, collection.contains("\"oslc:describes\":[{\"rdf:resource\":\"http://127.0.0.1:" + fHost.getPort() + "/oslc/contexts/" + id + "/workitems\"}]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String entries = get("trs/shapes/timeSheetEntries/" + id); //$NON-NLS-1$
		// The time sheet entry shape describes a single object rather than an array, and it
		// carries its own title.
		assertTrue(entries, entries.contains("\"dcterms:title\":\"Time Sheet Entry Shape\"") && entries.contains("\"oslc:describes\":{\"rdf:resource\":\"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/TimeSheetEntry\"}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Once the process names time codes, the time sheet entry shape lists them as the values of its time code. */
	@Test
	public void timeSheetEntryShapeListsTheTimeCodesOfTheProcess() throws Exception {
		// Changing the process is expected to change the time code values the entry shape lists.
		IProjectArea area = projectArea(fHost);
		// changeProcess rewrites the process specification text. Inserting configuration data
		// right after <data> adds two time codes.
		changeProcess(fHost, specification -> specification.replace("<data>", //$NON-NLS-1$
				"<data><configuration-data id=\"com.ibm.team.tpt.timetracking\"><configuration id=\"timecode\"><timecodes><timecode id=\"c1\" name=\"Coding\"/><timecode id=\"c2\" name=\"Testing\"/></timecodes></configuration></configuration-data>")); //$NON-NLS-1$
		String shape = get("trs/shapes/timeSheetEntries/" + area.getItemId().getUuidValue()); //$NON-NLS-1$
		// The time codes are listed by name, in the order the configuration gives them.
		assertTrue(shape, shape.contains("\"oslc:allowedValue\":[\"Coding\",\"Testing\"]")); //$NON-NLS-1$
	}

	/**
	 * The trs shape of a work item type leaves readOnly out, while the plain shape reports it.
	 */
	@Test
	public void trackedResourceSetShapeOfAWorkItemTypeLeavesOutReadOnly() throws Exception {
		// oslc.properties asks for each property's name and readOnly flag.
		String path = projectArea(fHost).getItemId().getUuidValue() + "/defect?oslc.properties=oslc:property%7Boslc:name,oslc:readOnly%7D"; //$NON-NLS-1$
		String trs = get("trs/shapes/workitems/" + path); //$NON-NLS-1$
		// The name is present but no readOnly key appears in the trs shape.
		assertTrue(trs, trs.startsWith("200 ") && trs.contains("\"oslc:name\":\"title\"") && !trs.contains("\"oslc:readOnly\":")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The plain shape of the same type reports readOnly as false.
		assertTrue(get("shapes/workitems/" + path).contains("\"oslc:readOnly\":false")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A priority attribute answers the same title and values whether it is reached through a saved
	 * work item, by item id alone or through its type.
	 */
	@Test
	public void attributeIsAnsweredForASavedWorkItemAndByItsItemId() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		// The attribute's item uuid, not its id, is what the three paths below take.
		String priority = server.findAttribute(projectArea(fHost), "priority", null).getItemId().getUuidValue(); //$NON-NLS-1$
		// a type's attribute is answered in a new work item of that type
		for (String path : new String[] { "workitems/" + workItem.getId() + "/", "workItemAttributes/", "typeAttributes/" + projectArea(fHost).getItemId().getUuidValue() + "/defect/" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			// Each prefix gets the same uuid appended.
			String attribute = get(path + priority);
			// Every path has to give the Priority title and include the low literal among its
			// values.
			assertTrue(attribute, attribute.contains("\"dcterms:title\":\"Priority\"") && attribute.contains("/priority/priority.literal.low\"")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The change event left by saving a work item is refused with 403 without TRS read access,
	 * while an unknown event id answers 404.
	 */
	@Test
	public void changeEventOfASavedWorkItemIsFoundBehindTheLicenceAndUnknownOnesAreNotFound() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		// The save leaves a change event in the store. It is found by scanning for one whose item
		// has the work item's id, and the check for a null item skips events without one.
		IItem event = (IItem) items().select(each -> each instanceof IChangeEvent && ((IChangeEvent) each).getItem() != null && ((IChangeEvent) each).getItem().sameItemId(workItem)).get(0);
		String change = get("trs/changes/" + event.getItemId().getUuidValue()); //$NON-NLS-1$
		// The event exists, yet the answer is 403, and its body carries the operation id
		// AbstractTRSResource.TRS_READ_OP_ID.
		assertTrue(change, change.startsWith("403 ") && change.contains(AbstractTRSResource.TRS_READ_OP_ID)); //$NON-NLS-1$
		String unknown = get("trs/changes/_0000aaaabbbbccccddddeeeeffff0000"); //$NON-NLS-1$
		// An unknown event id answers 404 and repeats the id in its message.
		assertTrue(unknown, unknown.startsWith("404 ") && unknown.contains("not found: _0000aaaabbbbccccddddeeeeffff0000")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
