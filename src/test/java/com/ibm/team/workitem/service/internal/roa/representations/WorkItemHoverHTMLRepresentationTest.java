/*
 * Fetches the hover HTML of work items over HTTP, from the REST service and from OSLC resource
 * URLs, and checks the order of tabs and sections, how values render, CSS inclusion, error pages
 * and print-context output. setUpClass saves one defect with a summary, a category, a comment and
 * a review approval, and keeps its numeric id and UUID in static fields that several tests read.
 * Other tests create more work items, and two edit the process specification through changeProcess
 * before creating theirs. The get helper checks the status and the HTML content type before
 * returning the body.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IRestService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The hover HTML of a work item over HTTP, built by the markup layouts and parts from the editor
 * presentation that the seed's process configuration binds to its type.
 */
public class WorkItemHoverHTMLRepresentationTest extends HostTests {

	/**
	 * Numeric id of the defect saved in setUpClass, used in paths such as
	 * workitems/<id>.hover.html and as one entry of the blockers list.
	 */
	private static int fId;
	/**
	 * UUID of the same defect, which the print-context OSLC request uses in place of the numeric
	 * id.
	 */
	private static String fItemId;

	/**
	 * Runs once before any test. The comment mixes escaped brackets, a bare URL and an existing
	 * anchor, so the rendering tests can check that only the bare URL gets wrapped. The approval
	 * lets the print hover show an Approvals tab that the normal hover leaves out.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on start")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0));
		IComments comments = workItem.getComments();
		comments.append(comments.createComment(server.getAuditableCommon().getUser(), XMLString.createFromXMLText("Seen &lt;twice&gt; at http://example.org/log, <a href=\"http://example.org/a\">http://example.org/a</a>"))); //$NON-NLS-1$
		IApprovals approvals = workItem.getApprovals();
		approvals.add(approvals.createApproval(approvals.createDescriptor(WorkItemApprovals.REVIEW_TYPE.getIdentifier(), "Code review"), server.getAuditableCommon().getUser())); //$NON-NLS-1$
		server.saveWorkItem2(workItem, null, null);
		fId = workItem.getId();
		fItemId = workItem.getItemId().getUuidValue();
	}

	/**
	 * Builds a loopback URL from the host port and the REST service alias and asserts the expected
	 * status, with the path as the message. It requires text/html even for errors. For statuses of
	 * 400 and above it reads getErrorStream, because HttpURLConnection's getInputStream throws on
	 * error responses.
	 */
	private static String get(String path, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/" + IRestService.SERVICE_ALIAS + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(path, status, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("text/html")); //$NON-NLS-1$
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void headerTabComesFirstThenOverviewAndDiscussion() throws Exception {
		String html = get("workitems/" + fId + ".hover.html", 200); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(html, html.contains("<style type=\"text/css\">")); //$NON-NLS-1$
		// the editor lists the overview before the header tab: the header is moved first
		int summary = html.indexOf(": Crash on start<"), state = html.indexOf(">Open<"), details = html.indexOf(">Details</th>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(html, summary > 0 && summary < state && state < details);
		assertTrue(html, html.indexOf(">Owned By:<") > details); //$NON-NLS-1$
		// The bare log URL must come out wrapped in an anchor, while the escaped brackets and the
		// anchor already in the comment stay unchanged.
		assertTrue(html, html.contains(">Jane Doe</a>") && html.contains("Seen &lt;twice&gt; at <a href=\"http://example.org/log\">http://example.org/log</a>, <a href=\"http://example.org/a\">http://example.org/a</a><")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The seed binds tasks to an editor of their own: a task's hover shows its id, summary and state. */
	@Test
	public void taskHoverShowsItsHeader() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem task = create(server, projectArea(fHost), "task", "Write the manual"); //$NON-NLS-1$ //$NON-NLS-2$
		// omitCss keeps the style block out. The task's id must appear, its summary must come
		// before its state, and a History tab must be present.
		String html = get("workitems/" + task.getId() + ".hover.html?omitCss=true", 200); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(html, html.contains(">" + task.getId() + "<") && html.indexOf(">Write the manual<") < html.indexOf(">Open<") && html.contains(">History</th>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void enumerationTargetAndAccessContextArePreviewedByTheirKinds() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IAttribute priority = server.findAttribute(projectArea, "priority", null); //$NON-NLS-1$
		String[] literals = { "priority.literal.high", "priority.literal.low" }; //$NON-NLS-1$ //$NON-NLS-2$
		// Creates two defects, one per priority literal. Only the first (i == 0) gets a target,
		// the first IIteration selected from the repository item store, so Planned For shows a
		// link for it and Unassigned for the second.
		for (int i = 0; i < literals.length; i++) {
			IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
			workItem.setHTMLSummary(XMLString.createFromPlainText("Item " + i)); //$NON-NLS-1$
			workItem.setCategory(server.findCategories(projectArea, ICategory.FULL_PROFILE, null).get(0));
			workItem.setValue(priority, Identifier.create(ILiteral.class, literals[i]));
			if (i == 0)
				workItem.setTarget((IIteration) ((ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService"))).select(IIteration.class::isInstance).get(0)); //$NON-NLS-1$
			server.saveWorkItem2(workItem, null, null);
			String html = get("workitems/" + workItem.getId() + ".hover.html", 200); //$NON-NLS-1$ //$NON-NLS-2$
			// The markup between a label cell and its value cell. Appending it to each label ties
			// the expected value to the cell right after that label.
			String value = "</td><td valign=\"top\" class=\"presentationContent\"><div style=\"padding-left:19px;vertical-align:top;\">"; //$NON-NLS-1$
			assertTrue(html, html.contains(">Priority:" + value + (i == 0 ? "High" : "Low") + "</div>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(html, html.contains(">Planned For:" + value + (i == 0 ? "<a class=\"btd\"" : "Unassigned</div>"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(html, html.contains(">Access Context:" + value + "Default (Example Project)</div>")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Both previews that a work item's compact rendering links to answer its hover (in the web context, without the summary). */
	@Test
	public void compactRenderingPreviewsAreServed() throws Exception {
		// Asks for the compact rendering, an XML body carrying smallPreview and largePreview
		// resource URLs.
		HttpURLConnection compact = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.oslc.IOSLCService/resources/" + fId).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
		compact.setRequestProperty("Accept", "application/x-jazz-compact-rendering"); //$NON-NLS-1$ //$NON-NLS-2$
		String xml = new String(compact.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		for (String preview : new String[] { "smallPreview", "largePreview" }) { //$NON-NLS-1$ //$NON-NLS-2$
			// With (?s) the pattern spans the whole document and keeps only the preview's
			// rdf:resource value. The &amp; is then unescaped so the URL can be opened.
			String url = xml.replaceAll("(?s).*<ns1:" + preview + " rdf:resource=\"([^\"]*)\".*", "$1").replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(url, 200, connection.getResponseCode());
			String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains(">Seen &lt;twice&gt; at ")); //$NON-NLS-1$
		}
	}

	/** Once the process shows a defect's links, its printed hover links its parent at the parent's web page. */
	@Test
	public void printedLinksOpenTheLinkedWorkItems() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// replaceFirst inserts a links presentation just before the first owner presentation only.
		changeProcess(fHost, specification -> specification.replaceFirst(
				"<presentation attributeId=\"owner\"", "<presentation kind=\"com.ibm.team.workitem.kind.internal.links\"/><presentation attributeId=\"owner\"")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem parent = create(server, projectArea(fHost), "task", "Parent"), child = create(server, projectArea(fHost), "defect", "Child"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IWorkItemReferences references = server.resolveWorkItemReferences(child, null);
		// The child gets a parent reference to the task and is saved together with its references.
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		server.saveWorkItem2(child, references, null);
		HttpURLConnection print = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.oslc.IOSLCService/resources/" + child.getId() + "?_mediaType=text/html&_selector=hover&_context=print").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String html = new String(print.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The parent link must open the web UI view action on the project page, with the space in
		// the project name encoded as %20 and the ampersand escaped as &amp; inside the attribute.
		assertTrue(html, html.contains("<a href=\"http://127.0.0.1:" + fHost.getPort() + "/web/projects/Example%20Project#action=com.ibm.team.workitem.viewWorkItem&amp;id=" + parent.getId() + "\">" + parent.getId() + ": Parent</a>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A work item list attribute that the process adds and shows in the details is previewed with each of its work items. */
	@Test
	public void workItemListIsPreviewedWithEachWorkItem() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// Three edits to the specification. The first defines a workItemList attribute named
		// blockers. The second adds it after the first defect custom attributes tag, where $0
		// keeps the matched tag. The third shows it after the first contextId presentation.
		changeProcess(fHost, specification -> specification
				.replace("</attributeDefinitions>", "<attributeDefinition id=\"blockers\" name=\"Blockers\" type=\"workItemList\"/></attributeDefinitions>").replaceFirst("<customAttributes category=\"defect\">", "$0<customAttribute id=\"blockers\"/>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replaceFirst("<presentation attributeId=\"contextId\"/>", "$0<presentation attributeId=\"blockers\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem task = create(server, projectArea, "task", "Blocker"), defect = create(server, projectArea, "defect", "Blocked"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The list holds the new task and the setUpClass defect, so both must appear as "id:
		// summary".
		defect.setValue(server.findAttribute(projectArea, "blockers", null), java.util.Arrays.asList(task.getItemHandle(), server.findWorkItemById(fId, IWorkItem.SMALL_PROFILE, null).getItemHandle())); //$NON-NLS-1$
		server.saveWorkItem2(defect, null, null);
		String html = get("workitems/" + defect.getId() + ".hover.html", 200); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(html, html.contains(">Blockers:<") && html.contains(task.getId() + ": Blocker<") && html.contains(fId + ": Crash on start<")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void omitCssAndErrorPages() throws Exception {
		assertFalse(get("workitems/" + fId + ".hover.html?omitCss=true", 200).contains("<style")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An unknown id gives a 404 whose body is a bare HTML page with a UTF-8 meta tag and no
		// style block, even without omitCss.
		String error = get("workitems/999.hover.html", 404); //$NON-NLS-1$
		assertFalse(error, error.contains("<style")); //$NON-NLS-1$
		assertTrue(error, error.startsWith("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body>")); //$NON-NLS-1$
	}

	@Test
	public void approvalsTabOnlyInPrintHistoryTabAlways() throws Exception {
		String html = get("workitems/" + fId + ".hover.html", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// History must follow Discussion, and the approval's descriptor name must stay out of the
		// normal hover.
		assertTrue(html, html.indexOf(">History</th>") > html.indexOf(">Discussion</th>") && html.contains(">Created By:<")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(html, html.contains("Code review")); //$NON-NLS-1$
		// The print context, addressed by UUID, adds an Approvals tab whose header comes before
		// the Code review approval.
		HttpURLConnection print = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.service.internal.oslc.IOSLCService/resources/" + fItemId + "?_mediaType=text/html&_selector=hover&_context=print").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		html = new String(print.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.indexOf(">Approvals</th>") < html.indexOf(">Code review<") && html.contains(">Jane Doe</a></td>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
