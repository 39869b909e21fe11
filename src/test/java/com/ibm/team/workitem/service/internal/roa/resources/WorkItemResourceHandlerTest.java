package com.ibm.team.workitem.service.internal.roa.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.IRestService;
import com.ibm.team.workitem.service.internal.HostTests;

/** A stored work item with its attributes, and the workflow of its type, through roa's resource handlers. */
public class WorkItemResourceHandlerTest extends HostTests {

	/**
	 * Set once in setUpClass; the filter tests count on this work item having no owner and no
	 * severity.count.
	 */
	private static String fProjectAreaId, fWorkItemId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Crash on start")); //$NON-NLS-1$
		// Stored directly through the repository item service, and the saved item returned
		// replaces the local one.
		workItem = (IWorkItem) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem);
		fProjectAreaId = projectArea.getItemId().getUuidValue();
		fWorkItemId = workItem.getItemId().getUuidValue();
	}

	/**
	 * Fails with the path as its message when the status differs. For 400 and above it reads the
	 * error stream, and a body-less answer gives "".
	 */
	private static String get(String path, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/" + IRestService.SERVICE_ALIAS + "/" + path).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(path, status, connection.getResponseCode());
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	@Test
	public void workItemInXmlAndJsonWithItsAttributes() throws Exception {
		String xml = get("workitems/" + fWorkItemId + ".xml", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// String.matches must match the whole body, hence the leading and trailing ".*". Since "."
		// skips line breaks, the element must be on a line of its own. Attribute ids begin with an
		// underscore.
		assertTrue(xml, xml.matches(".*<dc:title attribute=\"workItemAttributes/_\\w+\">Crash on start</dc:title>.*")); //$NON-NLS-1$
		assertTrue(xml, xml.contains("<projectArea attribute=\"workItemAttributes/") && xml.contains("href=\"projectAreas/" + fProjectAreaId + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String json = get("workitems/" + fWorkItemId + ".json", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// A type is referenced as types/<project area id>/<type id>.
		assertTrue(json, json.contains("\"type\":{\"attribute\":\"workItemAttributes/") && json.contains("\"reference\":\"types/" + fProjectAreaId + "/defect\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The XHTML of a work item names its collections by their titles. */
	@Test
	public void xhtmlNamesTheAttachments() throws Exception {
		String xhtml = get("workitems/" + fWorkItemId + ".xhtml", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// The collection link's text is its title, "Attachments".
		assertTrue(xhtml, xhtml.contains(fWorkItemId + "/attachments.xhtml\">Attachments</a>")); //$NON-NLS-1$
	}

	/** A work item's links show the linked work item, which end it is on and the link type. */
	@Test
	public void linksShowTheirArtifactEndAndType() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem parent = create(server, projectArea(fHost), "defect", "Parent"), child = create(server, projectArea(fHost), "defect", "Child"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IWorkItemReferences references = server.resolveWorkItemReferences(child, null);
		// The link is added on the child with the parent end, so the parent is the artifact in the
		// child's links.
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		assertTrue(server.saveWorkItem2(child, references, null).isOK());
		String json = get("workitems/" + child.getItemId().getUuidValue() + "/links.json", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// "source" is false for the parent end of this link.
		assertTrue(json, json.contains("\"artifact\":{\"attribute\":\"attributes/link/artifact\",\"reference\":\"workitems/" + parent.getItemId().getUuidValue() + "\"}") //$NON-NLS-1$ //$NON-NLS-2$
				&& json.contains("\"source\":{\"attribute\":\"attributes/link/source\",\"value\":false}") && json.contains("\"reference\":\"linkTypes/com.ibm.team.workitem.linktype.parentworkitem\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// the inlined work item's attributes are named as its own type maps them
		json = get("workitems/" + child.getItemId().getUuidValue() + "/links.json?_inline=artifact", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// The inlined parent's title carries a workItemAttributes id, as its own type maps it, and
		// not the link's attributes.
		assertTrue(json, json.contains("\"dc:title\":{\"attribute\":\"workItemAttributes/") && json.contains("\"value\":\"Parent\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String xml = get("workitems/" + child.getItemId().getUuidValue() + "/links.xml?_inline=artifact", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// In XML the inlined artifact is a ChangeRequest element that declares the dc namespace
		// itself.
		assertTrue(xml, xml.contains("<ChangeRequest ") && xml.contains("xmlns:dc=\"http://purl.org/dc/terms/\"") && xml.matches(".*<dc:title attribute=\"workItemAttributes/_\\w+\">Parent</dc:title>.*")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A contributor attribute's null and default value are the unassigned contributor. */
	@Test
	public void ownerIsUnassignedByDefault() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String owner = server.findAttribute(projectArea(fHost), IWorkItem.OWNER_PROPERTY, null).getItemId().getUuidValue();
		// Both values must reference the null contributor's item id.
		String json = get("workItemAttributes/" + owner + ".json", 200), unassigned = "\"reference\":\"contributors/" + DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.getUuidValue() + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(json, json.contains("\"defaultValue\":{\"attribute\":\"attributes/attribute/defaultValue\"," + unassigned) && json.contains("\"nullValue\":{\"attribute\":\"attributes/attribute/nullValue\"," + unassigned)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An empty filter value finds the work items where the attribute is unset: an owner filter the unassigned ones, a custom attribute's those without it. */
	@Test
	public void workItemsFilteredByAnEmptyValue() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem owned = create(server, projectArea(fHost), "defect", "Owned"); //$NON-NLS-1$ //$NON-NLS-2$
		// Owner and severity.count are set only on this work item. The setUp work item has
		// neither, so an empty filter must find that one and not this one.
		owned.setOwner(server.getAuditableCommon().getUser());
		owned.setValue(server.findAttribute(projectArea(fHost), "severity.count", null), Long.valueOf(7)); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(owned, null, null).isOK());
		// Both filters, a built-in contributor attribute and a custom one, expect the same
		// outcome.
		for (String filter : new String[] { "owner=", "severity.count=" }) { //$NON-NLS-1$ //$NON-NLS-2$
			String json = get("workitems.json?projectArea=projectAreas/" + fProjectAreaId + "&" + filter, 200); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(filter + json, json.contains("\"href\":\"workitems/" + fWorkItemId + "\"") && !json.contains(owned.getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** A text filter with wildcards finds the work items whose summary holds the text in any case, an underscore in it as it is. */
	@Test
	public void workItemsFilteredByATextWithAnUnderscore() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// The second summary puts an "X" where the first has "_". If "_" acted as a one-character
		// wildcard, both would match.
		IWorkItem snake = create(server, projectArea(fHost), "defect", "Crash on snake_case names"), other = create(server, projectArea(fHost), "defect", "Crash on snakeXcase names"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String json = get("workitems.json?projectArea=projectAreas/" + fProjectAreaId + "&summary=*snake_case*", 200); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json, json.contains("\"href\":\"workitems/" + snake.getItemId().getUuidValue() + "\"") && !json.contains(other.getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
		// The same text in other letter cases must give the same result.
		json = get("workitems.json?projectArea=projectAreas/" + fProjectAreaId + "&summary=*SNAKE_Case*", 200); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(json, json.contains("\"href\":\"workitems/" + snake.getItemId().getUuidValue() + "\"") && !json.contains(other.getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The type attribute offers the project area's work item types. */
	@Test
	public void typeOffersTheWorkItemTypes() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String type = server.findAttribute(projectArea(fHost), IWorkItem.TYPE_PROPERTY, null).getItemId().getUuidValue();
		String json = get("workItemAttributes/" + type + "/valueSet.json", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// Both types of the project area, defect and task, must be offered.
		assertTrue(json, json.contains("\"href\":\"types/" + fProjectAreaId + "/defect\"") && json.contains("\"href\":\"types/" + fProjectAreaId + "/task\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Planned For offers the iterations of the project area. */
	@Test
	public void targetOffersTheIterations() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		String target = server.findAttribute(projectArea(fHost), IWorkItem.TARGET_PROPERTY, null).getItemId().getUuidValue();
		String json = get("workItemAttributes/" + target + "/valueSet.json", 200); //$NON-NLS-1$ //$NON-NLS-2$
		// Iterations are referenced as iterations/ and show their id, "release1".
		assertTrue(json, json.contains("\"href\":\"iterations/") && json.contains("\"value\":\"release1\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void workflowStatesAndActionsOfTheProcessConfiguration() throws Exception {
		// State and action hrefs are built from this prefix of project area and workflow id.
		String workflow = "workflows/" + fProjectAreaId + "/simple.workflow/"; //$NON-NLS-1$ //$NON-NLS-2$
		String states = get(workflow + "states.xml", 200); //$NON-NLS-1$
		assertTrue(states, states.contains(workflow + "states/simple.state.open\"") && states.contains(workflow + "states/simple.state.resolved\"")); //$NON-NLS-1$ //$NON-NLS-2$
		String actions = get(workflow + "actions.json", 200); //$NON-NLS-1$
		assertTrue(actions, actions.contains(workflow + "actions/simple.action.start\"") && actions.contains(workflow + "actions/simple.action.resolve\"")); //$NON-NLS-1$ //$NON-NLS-2$
		get("workflows/" + fProjectAreaId + "/no.such.workflow/states.xml", 404); //$NON-NLS-1$ //$NON-NLS-2$
		// the simple workflow names no reopen action
		assertTrue(get(workflow + "actions.json?alias=reopen", 200).contains("\"collection\":[]")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Without a workflow in the path, the workflow is that of the type (or type category) given. */
	@Test
	public void workflowStatesOfAType() throws Exception {
		// The type names the workflow here. Without a type or a workflow in the path the request
		// is refused with 400.
		String states = get("workflows/" + fProjectAreaId + "/states.json?type=task", 200); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(states, states.contains("\"href\":\"workflows/" + fProjectAreaId + "/resolving.workflow/states/resolving.state.open\"")); //$NON-NLS-1$ //$NON-NLS-2$
		get("workflows/" + fProjectAreaId + "/states.json", 400); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
