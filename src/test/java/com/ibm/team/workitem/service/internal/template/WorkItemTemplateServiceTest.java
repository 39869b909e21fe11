package com.ibm.team.workitem.service.internal.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IWorkItemTemplateService;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateSerializable;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Creates a work item template from work items and instantiates it through the query REST service
 * of the start; the template is stored as XML in the project area's process specification.
 */
public class WorkItemTemplateServiceTest extends HostTests {

	private static final String QUERIES = "com.ibm.team.workitem.common.internal.rest.IQueryRestService"; //$NON-NLS-1$

	private static IWorkItemServer fServer;
	private static IProjectArea fArea;
	private static IWorkItemTemplateService fTemplates;
	private static ICategory fCategory;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fServer = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		fTemplates = (IWorkItemTemplateService) fHost.getService(IWorkItemTemplateService.class.getName());
		fArea = HostTests.projectArea(fHost);
		fCategory = fServer.findCategories(fArea, ICategory.FULL_PROFILE, null).get(0);
	}

	private static IWorkItem create(String summary) throws Exception {
		IWorkItem workItem = fServer.createWorkItem2(fServer.findWorkItemType(fArea, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(fCategory);
		assertTrue(fServer.saveWorkItem2(workItem, null, null).isOK());
		return workItem;
	}

	private static JsonNode post(String name, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2)
			form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + QUERIES + "/" + name).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	private static final String TEMPLATE = "<rtc_cm:workItemTemplate xmlns:rtc_cm=\"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/\" xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" //$NON-NLS-1$
			+ "<dc:identifier>%s</dc:identifier><dc:title>%s</dc:title><rtc_cm:workItems>%s</rtc_cm:workItems></rtc_cm:workItemTemplate>"; //$NON-NLS-1$

	private static String template(String id, String name, String workItems) {
		return String.format(TEMPLATE, id, name, workItems);
	}

	private static String defect(String localId, String summary) {
		return "<rtc_cm:defect rdf:ID=\"" + localId + "\"><rtc_cm:summary>" + summary + "</rtc_cm:summary><rtc_cm:tags>docs,release</rtc_cm:tags><rtc_cm:category rdf:resource=\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ fCategory.getItemId().getUuidValue() + "\"/></rtc_cm:defect>"; //$NON-NLS-1$
	}

	@Test
	public void templateIsCreatedFromWorkItems() throws Exception {
		String id = fTemplates.createTemplateIdentifier(fArea);
		JsonNode report = post("createWorkItemTemplate", "projectAreaId", fArea.getItemId().getUuidValue(), "name", "Release", "description", "Release tasks", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"workitems", create("Write notes").getItemId().getUuidValue(), "workitems", create("Tag build").getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(report.toString(), "The template Release has been created.", report.get("message").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		String xml = fTemplates.resolveTemplate(id, fArea);
		assertTrue(xml, xml.contains("<dc:title xmlns:dc=\"http://purl.org/dc/terms/\">Release</dc:title>")); //$NON-NLS-1$
		assertTrue(xml, xml.contains("<rtc_cm:defect xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" rdf:ID=\"item1\"><rtc_cm:summary>Tag build</rtc_cm:summary>")); //$NON-NLS-1$
		assertTrue(Arrays.asList(fTemplates.getAvailableTemplates(fArea)).contains(id));
		assertEquals("Release", WorkItemTemplateSerializable.deserializeTemplateHandle(fTemplates.getTemplate(id, fArea)).getName()); //$NON-NLS-1$
	}

	/** The priorities become the variable ${priority}; the child keeps its parent, another template item, as a local link. */
	@Test
	public void templateVariablesAndLinksReachTheInstantiatedWorkItems() throws Exception {
		IWorkItem parent = create("Plan"), child = (IWorkItem) create("Build").getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItemReferences references = fServer.resolveWorkItemReferences(child, null);
		references.add(WorkItemEndPoints.PARENT_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceToItem(parent));
		assertTrue(fServer.saveWorkItem2(child, references, null).isOK());
		String id = fTemplates.createTemplateIdentifier(fArea);
		post("createWorkItemTemplate", "projectAreaId", fArea.getItemId().getUuidValue(), "name", "Linked", "variables", "${priority}", "variables", "${contributor}", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				"workitems", parent.getItemId().getUuidValue(), "workitems", child.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
		String xml = fTemplates.resolveTemplate(id, fArea);
		assertTrue(xml, xml.contains("<rtc_cm:parent rdf:resource=\"#item0\"/>") && xml.contains("<rtc_cm:priority rdf:resource=\"${priority}\"/>")); //$NON-NLS-1$ //$NON-NLS-2$

		// a contributor variable's value is the contributor's item id
		int[] ids = fTemplates.instantiateTemplate(id, new String[] { "${priority}", "priority.literal.high", "${contributor}", parent.getCreator().getItemId().getUuidValue() }, fArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IWorkItem newParent = fServer.findWorkItemById(ids[0], IWorkItem.FULL_PROFILE, null), newChild = fServer.findWorkItemById(ids[1], IWorkItem.FULL_PROFILE, null);
		assertEquals("priority.literal.high", newParent.getPriority().getStringIdentifier()); //$NON-NLS-1$
		assertTrue(newParent.getOwner().sameItemId(parent.getCreator()));
		assertEquals("priority.literal.high", newChild.getPriority().getStringIdentifier()); //$NON-NLS-1$
		IItemReference link = (IItemReference) fServer.resolveWorkItemReferences(newChild, null).getReferences(WorkItemEndPoints.PARENT_WORK_ITEM).get(0);
		assertTrue(link.getReferencedItem().sameItemId(newParent));
	}

	/** A link to a work item of another repository, a URI reference, is written with its comment as the label. */
	@Test
	public void uriLinkIsWrittenWithItsLabel() throws Exception {
		IWorkItem linked = (IWorkItem) create("Linked elsewhere").getWorkingCopy(); //$NON-NLS-1$
		IWorkItemReferences references = fServer.resolveWorkItemReferences(linked, null);
		references.add(WorkItemEndPoints.RELATED_WORK_ITEM, IReferenceFactory.INSTANCE.createReferenceFromURI(URI.create("http://other.example/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/7"), "7: Port the build")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(fServer.saveWorkItem2(linked, references, null).isOK());
		String id = fTemplates.createTemplateIdentifier(fArea);
		post("createWorkItemTemplate", "projectAreaId", fArea.getItemId().getUuidValue(), "name", "Elsewhere", "workitems", linked.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String xml = fTemplates.resolveTemplate(id, fArea);
		assertTrue(xml, xml.contains("rdf:resource=\"http://other.example/jazz/resource/itemName/com.ibm.team.workitem.WorkItem/7\"") && xml.contains("label=\"7: Port the build\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A task's up voters, a contributor list, reach the work item made from the template. */
	@Test
	public void listValueReachesTheInstantiatedWorkItem() throws Exception {
		IWorkItem task = (IWorkItem) HostTests.create(fServer, fArea, "task", "Voted").getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		IAttribute voters = fServer.findAttribute(fArea, "com.ibm.team.workitem.attribute.voting.upvoters", null); //$NON-NLS-1$
		task.setValue(voters, Arrays.asList(task.getCreator())); // one's own vote only
		assertTrue(fServer.saveWorkItem2(task, null, null).isOK());
		String id = fTemplates.createTemplateIdentifier(fArea);
		post("createWorkItemTemplate", "projectAreaId", fArea.getItemId().getUuidValue(), "name", "Voted", "workitems", task.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		IWorkItem made = fServer.findWorkItemById(fTemplates.instantiateTemplate(id, new String[0], fArea)[0], IWorkItem.FULL_PROFILE, null);
		List<?> madeVoters = (List<?>) made.getValue(voters);
		assertEquals(1, madeVoters.size());
		assertTrue(((IContributorHandle) madeVoters.get(0)).sameItemId(task.getCreator()));
	}

	/** A variable of a type that only a custom attribute has (${long}: a defect's severity count) is listed as given by that attribute. */
	@Test
	public void variableOfCustomAttributeIsListed() throws Exception {
		IWorkItem counted = (IWorkItem) create("Counted").getWorkingCopy(); //$NON-NLS-1$
		counted.setValue(fServer.findAttribute(fArea, "severity.count", null), Long.valueOf(3)); //$NON-NLS-1$
		assertTrue(fServer.saveWorkItem2(counted, null, null).isOK());
		post("createWorkItemTemplate", "projectAreaId", fArea.getItemId().getUuidValue(), "name", "Counted", "variables", "${long}", "workitems", counted.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		JsonNode templates = new ObjectMapper().readTree(new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + QUERIES + "/workItemTemplates?projectAreaItemId=" + fArea.getItemId().getUuidValue())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(templates.toString(), templates.findValuesAsText("id").contains("severity.count")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void templateIsInstantiated() throws Exception {
		fTemplates.importTemplate(template("test.instantiate", "Two defects", defect("a", "First") + defect("b", "Second")), fArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		int[] ids = fTemplates.instantiateTemplate("test.instantiate", new String[0], fArea); //$NON-NLS-1$
		assertEquals(2, ids.length);
		IWorkItem second = fServer.findWorkItemById(ids[1], IWorkItem.FULL_PROFILE, null);
		assertEquals("Second", second.getHTMLSummary().getPlainText()); //$NON-NLS-1$
		assertEquals("defect", second.getWorkItemType()); //$NON-NLS-1$
		assertEquals(Arrays.asList("docs", "release"), second.getTags2()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The REST client gives the variable's value by attribute id; the answer is the query of the created work items. */
	@Test
	public void templateIsInstantiatedOverRestWithVariableValue() throws Exception {
		String defect = defect("v", "Variable").replace("</rtc_cm:defect>", "<rtc_cm:priority rdf:resource=\"${priority}\"/></rtc_cm:defect>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fTemplates.importTemplate(template("test.rest", "Variable", defect), fArea); //$NON-NLS-1$ //$NON-NLS-2$
		JsonNode report = post("instantiateWorkItemTemplate", "projectAreaItemId", fArea.getItemId().getUuidValue(), "templateId", "test.rest", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"attributeIds", "priority", "values", "priority.literal.low"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		int id = report.at("/query/expression/termExpressions/0/attributeExpressions/0/values/0/id").asInt(); //$NON-NLS-1$
		assertEquals("priority.literal.low", fServer.findWorkItemById(id, IWorkItem.FULL_PROFILE, null).getPriority().getStringIdentifier()); //$NON-NLS-1$
	}

	/** Bad XML, an id taken, a work item without attributes or of an unknown type, two parents, a removed template, bad REST parameters. */
	@Test
	public void refusedTemplates() throws Exception {
		assertRefused("The template has an illegal format.", "<rtc_cm:workItemTemplate>", false); //$NON-NLS-1$ //$NON-NLS-2$
		fTemplates.importTemplate(template("com.ibm.team.workitem.template41", "Old", defect("a", "One")), fArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("com.ibm.team.workitem.template42", fTemplates.createTemplateIdentifier(fArea)); //$NON-NLS-1$
		assertRefused("A template with this ID already exists.", template("com.ibm.team.workitem.template41", "New", ""), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		fTemplates.importTemplate2(template("com.ibm.team.workitem.template41", "New", "<rtc_cm:defect rdf:ID=\"a\"/>"), true, fArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("New", WorkItemTemplateSerializable.deserializeTemplateHandle(fTemplates.getTemplate("com.ibm.team.workitem.template41", fArea)).getName()); //$NON-NLS-1$ //$NON-NLS-2$
		assertRefused("The template has an illegal format.", "com.ibm.team.workitem.template41", true); //$NON-NLS-1$ //$NON-NLS-2$
		fTemplates.importTemplate2(template("com.ibm.team.workitem.template41", "Story", defect("a", "One").replace("defect", "story")), true, fArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertRefused("Unknown work item type: story", "com.ibm.team.workitem.template41", true); //$NON-NLS-1$ //$NON-NLS-2$
		String twoParents = defect("c", "Child").replace("</rtc_cm:defect>", "<rtc_cm:parent><rtc_cm:parent rdf:resource=\"#a\"/><rtc_cm:parent rdf:resource=\"#b\"/></rtc_cm:parent></rtc_cm:defect>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fTemplates.importTemplate2(template("com.ibm.team.workitem.template41", "Parents", defect("a", "A") + defect("b", "B") + twoParents), true, fArea); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertRefused("The link parent allows only a single value.", "com.ibm.team.workitem.template41", true); //$NON-NLS-1$ //$NON-NLS-2$
		fTemplates.removeTemplate("com.ibm.team.workitem.template41", fArea); //$NON-NLS-1$
		assertEquals(0, fTemplates.getTemplate("com.ibm.team.workitem.template41", fArea).length); //$NON-NLS-1$
		assertEquals(0, fTemplates.instantiateTemplate("com.ibm.team.workitem.template41", new String[0], fArea).length); //$NON-NLS-1$
		String item = create("Twice").getItemId().getUuidValue(); //$NON-NLS-1$
		JsonNode report = post("createWorkItemTemplate", "projectAreaId", fArea.getItemId().getUuidValue(), "name", "Twice", "workitems", item, "workitems", item); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("The template cannot be created: the work item list contains duplicates.", report.get("message").asText()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(IStatus.ERROR, report.get("severity").asInt()); //$NON-NLS-1$
	}

	/** Imports the XML (or, with instantiate, instantiates the template of that id) and expects the refusal. */
	private static void assertRefused(String message, String xmlOrId, boolean instantiate) throws Exception {
		try {
			if (instantiate)
				fTemplates.instantiateTemplate(xmlOrId, new String[0], fArea);
			else
				fTemplates.importTemplate(xmlOrId, fArea);
			fail("not refused: " + message); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
