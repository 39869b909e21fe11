/*
 * Tests the markup presentation parts and layouts that MarkupPresentationsManager finds by kind,
 * the hover HTML that the REST service renders for a work item with an estimate and list
 * attributes, and MarkupUtil's trim and replaceLinks. The hover test changes the project area's
 * process specification on the shared host fHost before it creates the work item.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;

import org.junit.Test;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;
import com.ibm.team.workitem.service.internal.preview.MarkupPresentationsManager;

public class MarkupUtilTest extends HostTests {

	/** The parts and layouts come from the markupPresentations extensions that the start reads. */
	@Test
	public void partsAndLayoutsAreFoundByKind() throws Exception {
		// Two different kind ids resolve to the state part, and an unknown kind yields null.
		MarkupPresentationsManager manager = MarkupPresentationsManager.getInstance();
		assertTrue(manager.getPart("com.ibm.team.workitem.kind.smallString") instanceof StringAttributeMarkupPart); //$NON-NLS-1$
		assertTrue(manager.getPart(MarkupPresentationsManager.STATE_PRESENTATION_KIND) instanceof StateAttributeMarkupPart);
		assertTrue(manager.getPart("com.ibm.team.workitem.kind.workflow.state") instanceof StateAttributeMarkupPart); //$NON-NLS-1$
		assertTrue(manager.getPart("com.ibm.team.workitem.kind.enumerationList") instanceof EnumerationListAttributeMarkupPart); //$NON-NLS-1$
		assertTrue(manager.getPart("com.ibm.team.workitem.kind.checkboxList") instanceof CheckboxListAttributeMarkupPart); //$NON-NLS-1$
		assertTrue(manager.getPart("com.ibm.team.apt.kind.internal.estimate") instanceof EstimateAttributeMarkupPart); //$NON-NLS-1$
		assertEquals(null, manager.getPart("unknown")); //$NON-NLS-1$
		assertTrue(manager.getLayout("builtInOverviewLayout") instanceof OverviewMarkupLayout); //$NON-NLS-1$
	}

	/** The hover previews an estimate with its correction, a checkbox list by its enumeration's literals (unknown ids left out) and an enumeration list by its literals' names. */
	@Test
	public void estimateAndListsArePreviewedByTheirLiterals() throws Exception {
		IProjectArea area = HostTests.projectArea(fHost);
		// The process XML is edited as text. It adds platforms and priorities attributes to
		// defects and puts a Mid literal before the low literal, because $0 reinserts the matched
		// text after Mid. It also replaces the contextId presentation with presentations for
		// duration, platforms and priorities.
		ByteArrayOutputStream specification = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), specification);
		((ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()))).saveProcessSpecification(area, specification.toString("UTF-8") //$NON-NLS-1$
				.replace("<attributeDefinitions>", "<attributeDefinitions><attributeDefinition id=\"platforms\" name=\"Platforms\" type=\"mediumString\"/><attributeDefinition id=\"priorities\" name=\"Priorities\" type=\"priorityList\"/>") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("<customAttributes category=\"defect\">", "<customAttributes category=\"defect\"><customAttribute id=\"platforms\"/><customAttribute id=\"priorities\"/>") //$NON-NLS-1$ //$NON-NLS-2$
				.replaceFirst("<literal id=\"priority.literal.low\"", "<literal id=\"priority.literal.mid\" name=\"Mid\"/>$0") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("<presentation attributeId=\"contextId\"/>", "<presentation attributeId=\"duration\" kind=\"com.ibm.team.apt.kind.internal.estimate\"/><presentation attributeId=\"platforms\" kind=\"com.ibm.team.workitem.kind.checkboxList\">" //$NON-NLS-1$ //$NON-NLS-2$
						+ "<property key=\"enumeration\" value=\"priority\"/></presentation><presentation attributeId=\"priorities\" kind=\"com.ibm.team.workitem.kind.enumerationList\"/>")); //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = HostTests.create(server, area, "defect", "Estimated"); //$NON-NLS-1$ //$NON-NLS-2$
		// 7200000 ms is 2 hours and 10800000 ms is 3 hours, which the hover shows as "2h
		// (corrected: 3h)".
		workItem.setValue(server.findAttribute(area, "duration", null), Long.valueOf(7200000)); //$NON-NLS-1$
		workItem.setValue(server.findAttribute(area, "correctedEstimate", null), Long.valueOf(10800000)); //$NON-NLS-1$
		// The checkbox list is stored as comma-separated literal ids. The hover shows it as "High
		// Low", dropping the unknown id "nosuch".
		workItem.setValue(server.findAttribute(area, "platforms", null), "priority.literal.low,nosuch,priority.literal.high"); //$NON-NLS-1$ //$NON-NLS-2$
		// The enumeration list keeps the given order, so it is shown as "High Mid".
		workItem.setValue(server.findAttribute(area, "priorities", null), Arrays.asList(Identifier.create(ILiteral.class, "priority.literal.high"), Identifier.create(ILiteral.class, "priority.literal.mid"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		// omitCss keeps the HTML small. The replaces remove the wrapper div, turn each closing div
		// into a space and drop the br tags, so each value reads as ">values <".
		String html = new String(new URL(fHost.getPublicUri() + "service/com.ibm.team.workitem.service.internal.roa.IRestService/workitems/" + workItem.getId() + ".hover.html?omitCss=true").openStream().readAllBytes(), StandardCharsets.UTF_8) //$NON-NLS-1$ //$NON-NLS-2$
				.replace("<div style=\"padding-left:19px;vertical-align:top;\">", "").replace("</div>", " ").replace("<br />", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String shown : new String[] { ">2h (corrected: 3h) <", ">High Low <", ">High Mid <" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(html, html.contains(shown));
	}

	@Test
	public void trimCountsVisibleTextAndClosesOpenElements() {
		// The entity &amp; counts as one visible character, so a&b has length 3 and fits a limit
		// of 3 unchanged.
		assertEquals("<b>a&amp;b</b>", MarkupUtil.trim("<b>a&amp;b</b>", 3)); //$NON-NLS-1$ //$NON-NLS-2$
		// With a limit of 2 only "a&amp;" stays, "..." is appended, and the open b and p elements
		// are closed, so the br and d are dropped.
		assertEquals("<p><b>a&amp;...</b></p>", MarkupUtil.trim("<p><b>a&amp;bc</b><br/>d</p>", 2)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void replaceLinksAnchorsEachDetectedLinkButStructuredOnes() {
		String text = "see http://a/x and http://b/y"; //$NON-NLS-1$
		// "see " is 4 characters and the link is 10, so the second link starts at 4 + 10 + 5 = 19.
		DetectedTextLink first = link(4, 10, "http://a/x", false); //$NON-NLS-1$
		DetectedTextLink second = link(19, 10, "http://b/y", true); //$NON-NLS-1$
		// The links are passed out of order, yet only the unstructured one becomes an anchor, with
		// the given target, and the structured one stays plain text.
		assertEquals("see <a href=\"http://a/x\" target=\"_top\">http://a/x</a> and http://b/y", //$NON-NLS-1$
				MarkupUtil.replaceLinks(text, Arrays.asList(second, first), "_top")); //$NON-NLS-1$
	}

	private static DetectedTextLink link(final int offset, final int length, final String uri, final boolean structured) {
		// An anonymous DetectedTextLink that returns the fixed offset, length, single URI and
		// structured flag.
		return new DetectedTextLink() {
			public List<URI> createURIs() {
				return Collections.singletonList(URI.create(uri));
			}
			public int getOffset() {
				return offset;
			}
			public int getLength() {
				return length;
			}
			public boolean isInStructuredLink() {
				return structured;
			}
		};
	}
}
