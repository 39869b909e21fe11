package com.ibm.team.workitem.service.internal.preview.presentations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;

import org.junit.Test;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.service.internal.HostTests;
import com.ibm.team.workitem.service.internal.preview.MarkupPresentationsManager;

public class MarkupUtilTest {

	/** The parts and layouts come from the markupPresentations extensions that the start reads. */
	@Test
	public void partsAndLayoutsAreFoundByKind() throws Exception {
		HostMain host = HostTests.start();
		try {
			MarkupPresentationsManager manager = MarkupPresentationsManager.getInstance();
			assertTrue(manager.getPart("com.ibm.team.workitem.kind.smallString") instanceof StringAttributeMarkupPart); //$NON-NLS-1$
			assertTrue(manager.getPart(MarkupPresentationsManager.STATE_PRESENTATION_KIND) instanceof StateAttributeMarkupPart);
			assertTrue(manager.getPart("com.ibm.team.workitem.kind.workflow.state") instanceof StateAttributeMarkupPart); //$NON-NLS-1$
			assertTrue(manager.getPart("com.ibm.team.workitem.kind.enumerationList") instanceof EnumerationListAttributeMarkupPart); //$NON-NLS-1$
			assertTrue(manager.getPart("com.ibm.team.workitem.kind.checkboxList") instanceof CheckboxListAttributeMarkupPart); //$NON-NLS-1$
			assertTrue(manager.getPart("com.ibm.team.apt.kind.internal.estimate") instanceof EstimateAttributeMarkupPart); //$NON-NLS-1$
			assertEquals(null, manager.getPart("unknown")); //$NON-NLS-1$
			assertTrue(manager.getLayout("builtInOverviewLayout") instanceof OverviewMarkupLayout); //$NON-NLS-1$
		} finally {
			host.stop();
		}
	}

	@Test
	public void trimCountsVisibleTextAndClosesOpenElements() {
		assertEquals("<b>a&amp;b</b>", MarkupUtil.trim("<b>a&amp;b</b>", 3)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("<p><b>a&amp;...</b></p>", MarkupUtil.trim("<p><b>a&amp;bc</b><br/>d</p>", 2)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void replaceLinksAnchorsEachDetectedLinkButStructuredOnes() {
		String text = "see http://a/x and http://b/y"; //$NON-NLS-1$
		DetectedTextLink first = link(4, 10, "http://a/x", false); //$NON-NLS-1$
		DetectedTextLink second = link(19, 10, "http://b/y", true); //$NON-NLS-1$
		assertEquals("see <a href=\"http://a/x\" target=\"_top\">http://a/x</a> and http://b/y", //$NON-NLS-1$
				MarkupUtil.replaceLinks(text, Arrays.asList(second, first), "_top")); //$NON-NLS-1$
	}

	private static DetectedTextLink link(final int offset, final int length, final String uri, final boolean structured) {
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
