package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;
import com.ibm.team.workitem.service.internal.rest.URIReferenceLabelExtractor;
import com.ibm.team.workitem.service.internal.rest.query.CALMQuery;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Reads a stored query's results and a work item over HTTP at their resource locations, through the
 * CRUD services, the result set serializer and the export serializers that the start creates.
 */
public class QueryCrudServiceTest extends HostTests {

	/**
	 * Path of the stored "Disk items" query relative to the public URI, ending in the query's item
	 * UUID. Tests cut that UUID off at the last '/'.
	 */
	private static String fQuery;
	/**
	 * The one seeded item that the query leaves out. Other tests read only its project area, so
	 * the test that deletes it does not break them, whatever order the tests run in.
	 */
	private static IWorkItem fScreen;

	@BeforeClass
	public static void setUpClass() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = null;
		projectArea = HostTests.projectArea(fHost);
		IWorkItemType type = server.findWorkItemType(projectArea, "defect", null); //$NON-NLS-1$
		// Two of the three summaries start with "Disk" and so match the stored query; "Screen
		// dark" does not.
		for (String summary : new String[] { "Disk full", "Screen dark", "Disk slow" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IWorkItem workItem = server.createWorkItem2(type);
			workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
			IWorkItem saved = (IWorkItem) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem);
			if (summary.startsWith("Screen")) //$NON-NLS-1$
				fScreen = saved;
		}
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName("Disk items"); //$NON-NLS-1$
		query.setQueryType("com.ibm.team.workitem.workItemType"); //$NON-NLS-1$
		query.setProjectArea(projectArea);
		IQueryableAttribute summary = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(projectArea, IWorkItem.SUMMARY_PROPERTY, server.getAuditableCommon(), null);
		// Every later item whose summary starts with "Disk" also joins the results. That is why
		// the export tests name their own items "Disk ..." and the remaining tests do not.
		query.setExpression(new AttributeExpression(summary, AttributeOperation.STARTS_WITH, "Disk")); //$NON-NLS-1$
		QueryRepositoryService queries = (QueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName());
		// The first client item of the save result is the stored descriptor. Its UUID, not its
		// name, locates it.
		fQuery = "resource/itemOid/com.ibm.team.workitem.QueryDescriptor/" + queries.save(query).getClientItems()[0].getItemId().getUuidValue(); //$NON-NLS-1$
	}

	/** The status and body of a GET of the path under the repository. */
	private static String[] get(String path, String accept) throws Exception {
		// Paths are given without a leading slash and are appended straight to the public URI.
		HttpURLConnection connection = (HttpURLConnection) new URL(fHost.getPublicUri() + path).openConnection();
		connection.setRequestProperty("Accept", accept); //$NON-NLS-1$
		// Sends the request. At status 400 and above getInputStream throws, so the body is read
		// from the error stream, which may be null when the server sent no body.
		int status = connection.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null)
				in.transferTo(body);
		}
		// getContentType may return null. String.valueOf turns that into "null", which holds no
		// charset and so falls back to UTF-8.
		String type = String.valueOf(connection.getContentType());
		// Takes the text after "charset=" up to the next ';'. For example, "text/csv;
		// charset=UTF-16; x=y" gives "UTF-16".
		String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).split(";")[0].trim() : StandardCharsets.UTF_8.name(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The status goes back as text so it compares with "200", and the body serves as the
		// assertion message.
		return new String[] { String.valueOf(status), body.toString(charset) };
	}

	@Test
	public void csvExportWritesTheResultsOfTheStoredQuery() throws Exception {
		String[] answer = get(fQuery + "?exporter=com.ibm.team.workitem.exportSerializer.csv&col=summary", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(answer[1], "200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("Disk full") && answer[1].contains("Disk slow")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(answer[1].contains("Screen dark")); //$NON-NLS-1$
	}

	/** The link columns of an exported row show that row's links only: the parent its child, the child its parent. */
	@Test
	public void exportedLinkColumnsShowEachRowsOwnLinks() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem pump = create(server, projectArea(fHost), "defect", "Disk pump"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem seal = create(server, projectArea(fHost), "defect", "Disk seal"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemReferences references = server.resolveWorkItemReferences(seal, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(pump));
		assertTrue(server.saveWorkItem2(seal, references, null).isOK());
		// The :s and :t columns are the two ends of the parent link. Exported rows are
		// tab-separated quoted fields, with a work item shown as '#' followed by its id.
		String[] answer = get(fQuery + "?exporter=com.ibm.team.workitem.exportSerializer.csv&col=summary&col=link:com.ibm.team.workitem.linktype.parentworkitem:s&col=link:com.ibm.team.workitem.linktype.parentworkitem:t", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$
		// With seal id 12 and pump id 11, pump's row must read "Disk pump" "#12" "" and seal's row
		// "Disk seal" "" "#11". Neither row shows the other's link.
		assertTrue(answer[1], answer[1].contains("\"Disk pump\"\t\"#" + seal.getId() + "\"\t\"\"") && answer[1].contains("\"Disk seal\"\t\"\"\t\"#" + pump.getId() + '"')); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The Resolved By and Resolution Date columns of a resolved work item show who resolved it and when; an open one has no resolution date. */
	@Test
	public void exportedResolverAndResolutionDateAreTheResolutions() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem valve = create(server, projectArea(fHost), "task", "Disk valve"); //$NON-NLS-1$ //$NON-NLS-2$
		// The third argument names the workflow action applied on save; here it resolves the task.
		assertTrue(server.saveWorkItem2(valve, null, "resolving.action.resolve").isOK()); //$NON-NLS-1$
		String[] answer = get(fQuery + "?exporter=com.ibm.team.workitem.exportSerializer.csv&col=summary&col=resolver&col=resolutionDate", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$
		// (?s) lets '.' cross line ends. The valve row needs a nonempty date; the never-resolved
		// "Disk full" row may have any resolver but must have an empty date.
		assertTrue(answer[1], answer[1].matches("(?s).*\"Disk valve\"\t\"Jane Doe\"\t\"[^\"]+\".*") && answer[1].matches("(?s).*\"Disk full\"\t\"[^\"]*\"\t\"\".*")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Where URI links are resolved (resolve.uri.links), an exported related artifact shows the title of its target's compact rendering, not the label stored with the link; a mailto: link keeps its label. */
	@Test
	public void exportedURILinkShowsTheTitleOfItsTargetsCompactRendering() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem fan = create(server, projectArea(fHost), "defect", "Fan noise"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem disk = create(server, projectArea(fHost), "defect", "Disk fan"); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemReferences references = server.resolveWorkItemReferences(disk, null);
		// Points at fan by its id under itemName, with a stored label that the export must not
		// show.
		references.add(WorkItemEndPoints.RELATED_ARTIFACT, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create(fHost.getPublicUri() + "resource/itemName/com.ibm.team.workitem.WorkItem/" + fan.getId()), "Old label")); //$NON-NLS-1$ //$NON-NLS-2$
		// A mailto: target keeps its stored label even with resolving switched on.
		references.add(WorkItemEndPoints.RELATED_ARTIFACT, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("mailto:fan@example.org"), "Mail label")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(server.saveWorkItem2(disk, references, null).isOK());
		AbstractService conversion = (AbstractService) fHost.getService(IDTOConversionService.class.getName());
		// Switches on resolving of URI links for this test only. The finally block sets it to
		// "false", not back to whatever it held before.
		conversion.setConfigProperty(URIReferenceLabelExtractor.SERVER_PROPERTY_NAME, "true"); //$NON-NLS-1$
		try {
			String[] answer = get(fQuery + "?exporter=com.ibm.team.workitem.exportSerializer.csv&col=summary&col=link:com.ibm.team.workitem.linktype.relatedartifact:t", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$
			// The compact title is the id, a colon and the summary, e.g. "7: Fan noise".
			assertTrue(answer[1], answer[1].contains(fan.getId() + ": Fan noise") && answer[1].contains("Mail label")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			conversion.setConfigProperty(URIReferenceLabelExtractor.SERVER_PROPERTY_NAME, "false"); //$NON-NLS-1$
		}
	}

	/** The Accept header picks the HTML exporter; sortId and sortOrder re-sort the query's results. */
	@Test
	public void htmlExportIsChosenByAcceptAndSortedByTheRequest() throws Exception {
		// There is no exporter parameter, so Accept text/html picks the HTML exporter.
		// sortOrder=false sorts descending, putting "Disk slow" before "Disk full".
		String[] answer = get(fQuery + "?col=summary&sortId=summary&sortOrder=false", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(answer[1], "200", answer[0]); //$NON-NLS-1$
		// The >= 0 check is needed: a missing "Disk slow" gives -1, which is less than any index
		// and would pass.
		assertTrue(answer[1], answer[1].indexOf("Disk slow") >= 0 && answer[1].indexOf("Disk slow") < answer[1].indexOf("Disk full")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// sortOrder=true sorts ascending, so "Disk full" comes first.
		answer = get(fQuery + "?col=summary&sortId=summary&sortOrder=true", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(answer[1], answer[1].indexOf("Disk full") >= 0 && answer[1].indexOf("Disk full") < answer[1].indexOf("Disk slow")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The exporter parameter wins over the Accept header; filterAttribute and filterValue narrow the results; no exporter for the type gives the stored item. */
	@Test
	public void exporterParameterWinsFilterNarrowsAndAnUnexportedTypeGivesTheItem() throws Exception {
		// The exporter parameter overrides Accept text/html, and the filter keeps only rows whose
		// summary matches "slow".
		String[] answer = get(fQuery + "?exporter=com.ibm.team.workitem.exportSerializer.csv&col=summary&filterAttribute=summary&filterValue=slow", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
		// The absence of "<table" shows that the HTML exporter was not used.
		assertTrue(answer[1], answer[1].contains("\"Disk slow\"") && !answer[1].contains("Disk full") && !answer[1].contains("<table")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// No exporter serves text/xml, so the stored descriptor itself comes back, naming its UUID
		// and holding no result rows.
		answer = get(fQuery, "text/xml"); //$NON-NLS-1$
		assertTrue(answer[1], answer[0].equals("200") && answer[1].contains(fQuery.substring(fQuery.lastIndexOf('/') + 1)) && !answer[1].contains("Disk slow")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A predefined cross-repository (CALM) query at its fixed location lists the work items with a link of its link type. */
	@Test
	public void calmQueryExportListsTheWorkItemsLinkedToARequirement() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(fScreen.getProjectArea(), "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Login per requirement")); //$NON-NLS-1$
		// Takes the first category of the project area; an area without categories makes get(0)
		// throw.
		workItem.setCategory(server.findCategories(fScreen.getProjectArea(), ICategory.FULL_PROFILE, null).get(0));
		IWorkItemReferences references = server.resolveWorkItemReferences(workItem, null);
		// Links the item to a requirement outside the repository through the target end of the
		// implements-requirement link type.
		references.add(ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.workitem.linktype.implementsRequirement").getTargetEndPointDescriptor(), //$NON-NLS-1$
				IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("http://requirements.example/7"))); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, references, null).isOK());
		// The predefined query sits at the fixed UUID of CALMQuery.GLOBAL_IDENTIFIER; itemId and
		// projectAreaItemId travel as request parameters.
		String[] answer = get("resource/itemOid/com.ibm.team.workitem.QueryDescriptor/" + CALMQuery.GLOBAL_IDENTIFIER.getUuidValue() //$NON-NLS-1$
				+ "?itemId=_oHRpIBAIEd6j-av5kUkBQ1&projectAreaItemId=" + fScreen.getProjectArea().getItemId().getUuidValue() + "&exporter=com.ibm.team.workitem.exportSerializer.csv", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(answer[1], "200", answer[0]); //$NON-NLS-1$
		// "implements" is the link shown for the listed item.
		assertTrue(answer[1], answer[1].contains("\"Login per requirement\"") && answer[1].contains("\"implements\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// The "Disk" items carry no such link and so are absent.
		assertFalse(answer[1].contains("Disk")); //$NON-NLS-1$
	}

	/** PUT at a work item's location updates it through the OSLC work item resource; an outdated If-Match is refused. */
	@Test
	public void workItemIsChangedByPutAtItsLocationUnlessItsETagIsOutdated() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(fScreen.getProjectArea(), "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Printer jams")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(fScreen.getProjectArea(), ICategory.FULL_PROFILE, null).get(0));
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		String location = "resource/itemOid/com.ibm.team.workitem.WorkItem/" + workItem.getItemId().getUuidValue(); //$NON-NLS-1$
		// There is no If-Match, so the update is unconditional.
		HttpURLConnection put = put(location, "{\"dcterms:title\":\"Printer fixed\"}", null); //$NON-NLS-1$
		// Asking for the response code sends the body written by put().
		assertEquals(200, put.getResponseCode());
		assertTrue(new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"Printer fixed\"")); //$NON-NLS-1$
		// Reads the item back on the server, which shows the change is stored and not only echoed
		// in the response.
		assertEquals("Printer fixed", server.findWorkItemById(workItem.getId(), IWorkItem.SMALL_PROFILE, null).getHTMLSummary().getPlainText()); //$NON-NLS-1$
		// An If-Match that differs from the item's current ETag gets 412 Precondition Failed and
		// leaves the item as it was.
		assertEquals(412, put(location, "{\"dcterms:title\":\"Lost update\"}", "\"outdated\"").getResponseCode()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Printer fixed", server.findWorkItemById(workItem.getId(), IWorkItem.SMALL_PROFILE, null).getHTMLSummary().getPlainText()); //$NON-NLS-1$
	}

	/**
	 * Returns the connection with the body written but not yet sent; the caller's first read of
	 * the response sends it.
	 */
	private static HttpURLConnection put(String path, String json, String ifMatch) throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL(fHost.getPublicUri() + path).openConnection();
		put.setRequestMethod("PUT"); //$NON-NLS-1$
		put.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		put.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		// Without an If-Match header the server does no ETag check.
		if (ifMatch != null)
			put.setRequestProperty("If-Match", ifMatch); //$NON-NLS-1$
		// Must come before getOutputStream, which otherwise throws ProtocolException.
		put.setDoOutput(true);
		put.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return put;
	}

	@Test
	public void workItemIsReadAndDeletedAtItsLocationAndAMissingQueryIsNotFound() throws Exception {
		String location = "resource/itemOid/com.ibm.team.workitem.WorkItem/" + fScreen.getItemId().getUuidValue(); //$NON-NLS-1$
		String[] answer = get(location, "application/json"); //$NON-NLS-1$
		assertEquals(answer[1], "200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("Screen dark")); //$NON-NLS-1$
		// Deletes the item that the setup kept, so the later read at the same location must give
		// 404.
		HttpURLConnection delete = (HttpURLConnection) new URL(fHost.getPublicUri() + location).openConnection();
		delete.setRequestMethod("DELETE"); //$NON-NLS-1$
		assertEquals(200, delete.getResponseCode());
		assertEquals("404", get(location, "application/json")[0]); //$NON-NLS-1$ //$NON-NLS-2$
		// The stored query's path with its UUID swapped for one that names no query.
		assertEquals("404", get(fQuery.substring(0, fQuery.lastIndexOf('/') + 1) + "_unknownQueryId000000000", "text/csv")[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The work item collection lists the work items; a work item's rdf:about is its location, read
	 * again there; the collection and a stored query refuse to be written (creation is the OSLC
	 * creation factory's, queries are read-only).
	 */
	@Test
	public void collectionListsTheWorkItemsAndItemsAreAboutTheirLocation() throws Exception {
		String collection = "resource/itemOid/com.ibm.team.workitem.WorkItem"; //$NON-NLS-1$
		String[] answer = get(collection, "application/json"); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("\"Disk full\"") && answer[1].contains("\"Disk slow\"")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem keyboard = create((IWorkItemServer) fHost.getService(IWorkItemServer.class.getName()), projectArea(fHost), "task", "Keyboard sticks"); //$NON-NLS-1$ //$NON-NLS-2$
		// The expected rdf:about is the item's full location: the public URI, the collection and
		// the item UUID.
		String about = fHost.getPublicUri() + collection + '/' + keyboard.getItemId().getUuidValue();
		answer = get(collection + '/' + keyboard.getItemId().getUuidValue(), "application/rdf+xml"); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("rdf:about=\"" + about + '"')); //$NON-NLS-1$
		// Cuts the public URI off again because get() prepends it, then reads the item at its
		// rdf:about.
		assertTrue(get(about.substring(fHost.getPublicUri().length()), "application/rdf+xml")[1].contains("Keyboard sticks")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection post = (HttpURLConnection) new URL(fHost.getPublicUri() + collection).openConnection();
		post.setRequestMethod("POST"); //$NON-NLS-1$
		post.setRequestProperty("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		post.setDoOutput(true);
		post.getOutputStream().write("{\"dcterms:title\":\"Posted\"}".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		// The collection takes no POST and answers 405 Method Not Allowed.
		assertEquals(405, post.getResponseCode());
		// Stored queries are read-only at their location, so a PUT also gets 405.
		assertEquals(405, put(fQuery, "{\"dcterms:title\":\"Renamed\"}", null).getResponseCode()); //$NON-NLS-1$
	}

	/**
	 * A shared query without description or tags is saved again as the permissions decide: with
	 * modify/conditions denied another condition is refused and a new name is saved.
	 */
	@Test
	public void sharedQueryIsSavedAgainAsThePermissionsDecide() throws Exception {
		QueryRepositoryService queries = (QueryRepositoryService) fHost.getService(IQueryRepositoryService.class.getName());
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem();
		query.setName("Shared disk items"); //$NON-NLS-1$
		query.setQueryType("com.ibm.team.workitem.workItemType"); //$NON-NLS-1$
		query.setProjectArea(fScreen.getProjectArea());
		// An empty AND term holds no condition.
		query.setExpression(new Term(Term.Operator.AND));
		// Associating the query with the project area shares it.
		query.getAssociations().associate(query.getAssociations().createAssociation(fScreen.getProjectArea()));
		IRepositoryItemService items = (IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName());
		IQueryDescriptor saved = (IQueryDescriptor) queries.save(query).getClientItems()[0];
		// Denies the action that a change of conditions needs; a rename does not need it.
		fHost.denyPermissions(QueryDescriptorSaveOperation.ACTION_MODIFY_CONDITIONS);
		// Edits a working copy of the stored state.
		IQueryDescriptor changed = (IQueryDescriptor) items.fetchItem(saved.getItemHandle(), null).getWorkingCopy();
		changed.setExpression(new AttributeExpression(QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE).findAttribute(changed.getProjectArea(), IWorkItem.SUMMARY_PROPERTY, null, null), AttributeOperation.STARTS_WITH, "Disk")); //$NON-NLS-1$
		try {
			// Adding a condition needs the denied permission, so the save is cancelled.
			queries.save(changed);
			fail();
		} catch (TeamOperationCanceledException e) {
			// refused
		}
		// Starts again from the stored query, so only the name differs from what is stored.
		IQueryDescriptor renamed = (IQueryDescriptor) items.fetchItem(saved.getItemHandle(), null).getWorkingCopy();
		renamed.setName("Shared disk items renamed"); //$NON-NLS-1$
		queries.save(renamed);
		// A handle without a state id fetches the current state, which carries the new name.
		assertEquals("Shared disk items renamed", ((IQueryDescriptor) items.fetchItem(IQueryDescriptor.ITEM_TYPE.createItemHandle(saved.getItemId(), null), null)).getName()); //$NON-NLS-1$
	}
}
