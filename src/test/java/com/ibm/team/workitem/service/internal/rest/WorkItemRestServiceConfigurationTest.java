/*
 * Once per class, setUpClass rewrites the seeded process specification as text and saves it, so
 * every test reads the configuration derived from that edited XML. Each replacement only takes
 * effect where its searched fragment appears verbatim in the seeded specification. Most tests call
 * REST methods through get, which delegates to WorkItemRestServiceCalls and casts the parsed JSON
 * to the caller's type. field projects lists of maps to one key, and tests compare the result to
 * fixed strings. open is used where a non-200 status must be inspected, and one test saves work
 * items through the work item server to see the advisors refuse them.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml, adds time codes, quick information and script-based
 * required and read-only attribute conditions to the seeded process, and reads the configuration
 * that the work item REST service computes from it over HTTP.
 */
@SuppressWarnings("unchecked")
public class WorkItemRestServiceConfigurationTest extends HostTests {

	/**
	 * Item id of the first project area in the store, as a UUID string. It is set once in
	 * setUpClass and passed to every request that needs an area.
	 */
	private static String fProjectAreaId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// The process service is unwrapped to the ProcessStore behind it, which offers
		// findProcessAreas and saveProcessSpecification.
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		// All-null filters list the process areas, and the first one is taken as the seeded area.
		IProjectArea area = (IProjectArea) process.findProcessAreas(null, null, null)[0];
		fProjectAreaId = area.getItemId().getUuidValue();
		// The current specification is copied from content storage into this buffer and then
		// edited as a string.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// Anchor for the new preconditions: they are inserted right after the strict group
		// resolution precondition.
		String strict = "<precondition id=\"com.ibm.team.workitem.advisor.strictGroupResolution\" name=\"Strict group resolution\"/>"; //$NON-NLS-1$
		// Opening tag of the enumerations configuration. Each block below is inserted before it,
		// and the tag is kept each time. The blocks therefore end in the order time tracking,
		// quick information, providers, enumerations.
		String enumerations = "<configuration-data xmlns=\"http://com.ibm.team.workitem/enumerations\" id=\"com.ibm.team.workitem.configuration.enumerations\">"; //$NON-NLS-1$
		// The required precondition makes severity.count required for defects, with a
		// RequiredWhenHigh script condition on description that depends on priority. The read-only
		// precondition freezes severity.count in the resolved state, with a FrozenWhenResolved
		// script condition on summary. The related attribute is then declared, listed among the
		// custom attributes and presented right after contextId.
		process.saveProcessSpecification(area, out.toString("UTF-8").replace(strict, strict //$NON-NLS-1$
				+ "<precondition id=\"com.ibm.team.workitem.advisor.requiredAttributes\"><attribute id=\"severity.count\" type=\"defect\"/><condition><script class=\"RequiredWhenHigh\"/><attribute id=\"description\"/><dependency id=\"priority\"/></condition></precondition>" //$NON-NLS-1$
				+ "<precondition id=\"com.ibm.team.workitem.advisor.readOnlyAttributes\"><attribute id=\"severity.count\" state=\"simple.state.resolved\"/><condition><script class=\"FrozenWhenResolved\"/><attribute id=\"summary\"/></condition></precondition>") //$NON-NLS-1$
				// a work item reference attribute shown in the details
				.replace("</attributeDefinitions>", "<attributeDefinition id=\"related\" name=\"Related\" type=\"workItem\"/></attributeDefinitions>").replace("<customAttribute id=\"severity.count\"/>", "<customAttribute id=\"severity.count\"/><customAttribute id=\"related\"/>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("<presentation attributeId=\"contextId\"/>", "<presentation attributeId=\"contextId\"/><presentation attributeId=\"related\"/>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace(enumerations, "<configuration-data id=\"com.ibm.team.tpt.timetracking\"><configuration id=\"timecode\"><timecodes><timecode id=\"timecode.coding\" name=\"Coding\"/><timecode id=\"timecode.testing\" name=\"Testing\"/></timecodes></configuration></configuration-data>" + enumerations) //$NON-NLS-1$
				.replace(enumerations, "<configuration-data id=\"com.ibm.team.workitem.editor.configuration.quickInformation\"><quickInformation id=\"quick\">" //$NON-NLS-1$
						+ "<entry kind=\"com.ibm.team.workitem.quickinformation.kind.reference\" title=\"Children\"><property name=\"endpointId\" value=\"children\"/><property name=\"linkTarget\" value=\"discussion\"/></entry>" //$NON-NLS-1$
						+ "<entry kind=\"com.ibm.team.workitem.quickinformation.kind.subscriber\" title=\"Subscribers\"/></quickInformation></configuration-data>" + enumerations) //$NON-NLS-1$
				// the note's value provider and validator are scripts; the owner names a validator that is not configured
				.replace(enumerations, "<configuration-data id=\"com.ibm.team.workitem.configuration.providers\"><valueProvider id=\"noteDefault\"><script class=\"NoteDefault\"/></valueProvider>" //$NON-NLS-1$
						+ "<validator id=\"noteLength\"><script class=\"NoteLength\"/></validator><attribute id=\"severity.note\" valueProvider=\"noteDefault\" validator=\"noteLength\"/><attribute id=\"owner\" validator=\"nosuch\"/></configuration-data>" + enumerations)); //$NON-NLS-1$
	}

	/**
	 * Unlike WorkItemRestServiceCalls.call, this answers the unread connection so a test can check
	 * an error status. Each pair is appended with a leading &. For example, open("m", "a", "b c")
	 * asks for m?&a=b+c.
	 */
	private static HttpURLConnection open(String name, String... parameters) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2)
			query.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8")); //$NON-NLS-1$
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/" + name + "?" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** GETs the service's method of the name and answers its JSON. */
	private static <T> T get(String name, String... parameters) throws Exception {
		// The unchecked cast is only checked where the caller uses the result, so a wrong expected
		// type fails there with a ClassCastException.
		return (T) WorkItemRestServiceCalls.call(fHost, "GET", name, parameters); //$NON-NLS-1$
	}

	/**
	 * Keeps the maps' order and adds null where a map lacks the key, so a list can print as
	 * [overview, null].
	 */
	private static List<Object> field(List<Map<String, Object>> dtos, String name) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> dto : dtos)
			values.add(dto.get(name));
		return values;
	}

	@Test
	public void editorPresentationHoldsTheTabsOfTheEditorBoundToTheType() throws Exception {
		// Asks for the editor bound to the defect type; its pages are compared by layout in their
		// declared order.
		Map<String, Object> editor = get("editorPresentation", "projectAreaItemId", fProjectAreaId, "typeId", "defect"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("defect.editor", editor.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> pages = (List<Map<String, Object>>) editor.get("pages"); //$NON-NLS-1$
		assertEquals("[builtInOverviewLayout, internalHeader, builtInApprovalsLayout, builtInHistoryLayout]", field(pages, "layout").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> overview = (List<Map<String, Object>>) pages.get(0).get("sections"); //$NON-NLS-1$
		assertEquals("[details, bottom]", field(overview, "slot").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> details = (List<Map<String, Object>>) overview.get(0).get("presentations"); //$NON-NLS-1$
		// related comes last because setUpClass inserted its presentation right after contextId.
		assertEquals("[owner, severity.note, priority, target, contextId, related]", field(details, "attributeId").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[contributorWidget, stringWidget, enumerationWidget, targetWidget, securityContextWidget, workItemWidget]", field(details, "widget").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> owner = (Map<String, Object>) details.get(0).get("attribute"), note = (Map<String, Object>) details.get(1).get("attribute"); //$NON-NLS-1$ //$NON-NLS-2$
		// The owner's validator, nosuch, is not configured, and the owner answers an empty list.
		// The note lists both its value provider and its validator script classes, in that order.
		assertEquals("[] [NoteDefault, NoteLength]", field((List<Map<String, Object>>) owner.get("valueProvider"), "scriptClass") + " " + field((List<Map<String, Object>>) note.get("valueProvider"), "scriptClass")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The second page is the internal header, and the widgets are taken from its first
		// section.
		List<Map<String, Object>> header = (List<Map<String, Object>>) ((List<Map<String, Object>>) pages.get(1).get("sections")).get(0).get("presentations"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[numberWidget, htmlWidget, stateWidget]", field(header, "widget").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> discussion = (List<Map<String, Object>>) overview.get(1).get("presentations"); //$NON-NLS-1$
		assertEquals("[comments]", field(discussion, "attributeId").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void quickInformationEntriesNameTheirWidgetTabAndLinkType() throws Exception {
		// Entries follow the quick information block added in setUpClass: first the reference
		// entry with endpoint children and link target discussion, then the subscriber entry.
		List<Map<String, Object>> entries = get("quickInformationPresentation", "projectAreaItemId", fProjectAreaId, "workItemTypeId", "defect"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("[referenceWidget, subscriberWidget]", field(entries, "widget").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// The subscriber entry has no properties, so its tab and link type are null. For the
		// reference entry, the discussion target comes back as the overview tab and the children
		// endpoint as the parent link type.
		assertEquals("[overview, null]", field(entries, "targetTabId").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[com.ibm.team.workitem.linktype.parentworkitem, null]", field(entries, "linkTypeId").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void approvalStatesAndTypesAreListed() throws Exception {
		// Both lists are asked for without a project area and come back in a fixed order.
		assertEquals("[pending, approved, rejected]", field(get("approvalStates"), "id").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[approval, review, verification]", field(get("approvalTypes"), "id").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void scriptConditionsOfTheAttributeAdvisorsAreListedByKind() throws Exception {
		// Only the RequiredWhenHigh condition appears here. Its attributes and dependencies come
		// back as JSON array strings.
		List<Map<String, Object>> required = get("requiredAttributesConfiguration", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[RequiredWhenHigh]", field(required, "scriptClass").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> properties = (Map<String, Object>) required.get(0).get("properties"); //$NON-NLS-1$
		assertEquals("[\"description\"] [\"priority\"]", properties.get("attributes") + " " + properties.get("dependencies")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The dynamic list holds both advisors' script conditions, the required one first, and the
		// read-only one is marked by its kind.
		List<Map<String, Object>> dynamic = get("dynamicAttributesPropertiesConfiguration", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[RequiredWhenHigh, FrozenWhenResolved]", field(dynamic, "scriptClass").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("readOnlyAttributes", ((Map<String, Object>) dynamic.get(1).get("properties")).get("kind")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Expects an advisor to cancel the save and compares the summary of the report's first info
	 * with the expected text. A save that succeeds fails the test with that text as its message.
	 */
	private static void assertRefused(IWorkItemServer server, IWorkItem workItem, String action, String summary) throws Exception {
		try {
			server.saveWorkItem2(workItem, null, action);
			fail(summary);
		} catch (TeamOperationCanceledException e) {
			assertEquals(summary, e.getReport().getInfos()[0].getSummary());
		}
	}

	/**
	 * The configuration requires a severity count of defects and makes it read-only once resolved: a
	 * defect saved without one is refused, its editable properties name it, and it stays once resolved.
	 */
	@Test
	public void requiredAndReadOnlyAttributesRefuseASave() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = projectArea(fHost);
		// The new defect gets a summary and the first category, but severity.count stays unset, so
		// the first save is refused.
		IWorkItem defect = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		defect.setHTMLSummary(XMLString.createFromPlainText("Noted")); //$NON-NLS-1$
		defect.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		assertRefused(server, defect, null, "The attribute 'Severity Count' is required."); //$NON-NLS-1$
		IAttribute count = server.findAttribute(area, "severity.count", null); //$NON-NLS-1$
		// Setting a count of 3 lets the save pass.
		defect.setValue(count, Long.valueOf(3));
		assertTrue(server.saveWorkItem2(defect, null, null).isOK());
		// The resolve action is saved on a copy of the stored defect, moving it into the resolved
		// state where severity.count is read-only.
		assertTrue(server.saveWorkItem2(copy(server, defect), null, "simple.action.resolve").isOK()); //$NON-NLS-1$
		// The stored item is asked for by itemId. Although ids names summary, the answer lists
		// severity.count as both required and read-only.
		Map<String, Object> properties = get("workItemEditableProperties", "itemId", defect.getItemId().getUuidValue(), "ids", "summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("[severity.count] [severity.count]", properties.get("requiredProperties") + " " + properties.get("readOnlyProperties")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IWorkItem resolved = copy(server, defect);
		// Changing the count from 3 to 4 after resolving must be refused.
		resolved.setValue(count, Long.valueOf(4));
		assertRefused(server, resolved, null, "The attribute 'Severity Count' is read-only."); //$NON-NLS-1$
	}

	@Test
	public void editablePropertiesOfANewWorkItemOfferTheValuesOfItsType() throws Exception {
		// ids is repeated to ask for two attributes. newWorkItem with a type asks for the values a
		// new task may take, without archived ones.
		Map<String, Object> properties = get("workItemEditableProperties", "newWorkItem", "true", "projectAreaItemId", fProjectAreaId, "typeId", "task", "ids", "state", "ids", "priority", "includeArchived", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
		for (Map<String, Object> values : (List<Map<String, Object>>) properties.get("allValues")) { //$NON-NLS-1$
			String ids = field((List<Map<String, Object>>) values.get("uiItems"), "id").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			// Each entry is matched by attributeName: state expects the task's states, and any
			// other attribute expects the priority literals.
			assertEquals(values.get("attributeName").equals("state") ? "[resolving.state.open, resolving.state.resolved]" : "[priority.literal.high, priority.literal.low]", ids); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// Without itemId, id or newWorkItem the request names no item, so the service answers 400
		// with a message naming those three parameters.
		HttpURLConnection refused = open("workItemEditableProperties", "projectAreaItemId", fProjectAreaId, "ids", "state"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(400, refused.getResponseCode());
		assertTrue(new String(refused.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("'itemId', 'id', or 'newWorkItem'")); //$NON-NLS-1$
	}

	@Test
	public void timeCodesAreThoseOfTheTimeTrackingConfiguration() throws Exception {
		List<Map<String, Object>> codes = get("timeCodes", "projectAreaItemId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$
		// Ids and labels come from the time tracking block added in setUpClass, in its order.
		assertEquals("[timecode.coding, timecode.testing] [Coding, Testing]", field(codes, "timeCodeId") + " " + field(codes, "timeCodeLabel")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void accessContextsMatchTheFilterWithTheProjectAsDefault() throws Exception {
		// An empty filter matches both contexts, and the project area is the default.
		List<Map<String, Object>> all = get("accessContexts", "projectAreaItemId", fProjectAreaId, "nameFilter", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("[Example Project, Public] [true, false]", field(all, "name") + " " + field(all, "isDefault")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// pu selects Public, so the filter ignores case.
		assertEquals("[Public]", field(get("accessContexts", "projectAreaItemId", fProjectAreaId, "nameFilter", "pu"), "name").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// contextId picks one context by its item id, and the area's own id gives the project.
		List<Map<String, Object>> byId = get("accessContexts", "projectAreaItemId", fProjectAreaId, "contextId", fProjectAreaId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[Example Project]", field(byId, "name").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void settingsAnswerTheServerAndTheUsersChoices() throws Exception {
		// The server's attachment limit is 50 MiB, which is 52428800 bytes.
		assertEquals(50 * 1024 * 1024, ((Number) get("maxAttachmentSize")).intValue()); //$NON-NLS-1$
		assertEquals(Boolean.TRUE, get("isAutoLinkArchivingEnabled")); // deleted links are archived //$NON-NLS-1$
		assertEquals(Boolean.FALSE, get("skipScreenCaptureInfoDialog")); //$NON-NLS-1$
		// The user's choice is changed through the screen capture REST service, and the next
		// settings read must reflect it. The flag stays true for any later read in this host.
		URL skip = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IScreenCaptureRestService.class.getName() + "/?skipInfoDialog=true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(200, ((HttpURLConnection) skip.openConnection()).getResponseCode());
		assertEquals(Boolean.TRUE, get("skipScreenCaptureInfoDialog")); //$NON-NLS-1$
	}
}
