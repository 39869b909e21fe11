/*
 * Builds an editor layout from presentations, sections and tabs, binds it with other layouts, and
 * checks how the parts are found: the binding's layout lookup, the layout's sections and
 * presentations flattened in tab order, and a tab's lookup of its own sections only. A second test
 * checks how section properties merge.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class EditorLayoutTest {

	@Test
	public void buildsLayoutAndFindsItsParts() {
		IPresentation summary = new Presentation("attribute", "Summary").setAttributeId("summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IPresentation owner = new Presentation("attribute", "Owner"); //$NON-NLS-1$ //$NON-NLS-2$
		IPresentation notes = new Presentation("comments", "Notes"); //$NON-NLS-1$ //$NON-NLS-2$
		ISection details = new Section("details").addPresentations(summary, owner); //$NON-NLS-1$
		ISection people = new Section("people"); //$NON-NLS-1$
		ISection discussion = new Section("discussion").addPresentations(notes); //$NON-NLS-1$
		Tab overview = (Tab) new Tab("overview", "builtInOverviewLayout").addSections(details, people); //$NON-NLS-1$ //$NON-NLS-2$
		ITab links = new Tab("links", null).addSections(discussion); //$NON-NLS-1$
		EditorLayout web = new EditorLayout("web").setEditorType("web"); //$NON-NLS-1$ //$NON-NLS-2$
		web.addTabs(overview);
		web.addTabs(links);
		// The null layout is passed on purpose: the size check below expects only the eclipse and
		// web layouts to be kept.
		EditorBinding binding = new EditorBinding("defect").addLayout(null).addLayout(new EditorLayout("eclipse").setEditorType("eclipse")).addLayout(web); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		assertEquals(2, binding.getLayouts().size());
		assertSame(web, binding.getLayout("web")); //$NON-NLS-1$
		assertNull(binding.getLayout("mobile")); //$NON-NLS-1$
		assertNull(binding.getLayout(null));
		// The overview tab gives details and people, then the links tab gives discussion.
		assertEquals(Arrays.asList(details, people, discussion), web.getSections());
		// The people section holds no presentations, so it adds nothing between owner and notes.
		assertEquals(Arrays.asList(summary, owner, notes), web.getPresentations());
		assertSame(people, overview.getSection("people")); //$NON-NLS-1$
		// discussion belongs to the links tab, so the overview tab's lookup does not see it.
		assertNull(overview.getSection("discussion")); //$NON-NLS-1$
		assertEquals(Collections.emptyList(), new EditorLayout("empty").getPresentations()); //$NON-NLS-1$
		try {
			web.getTabs().clear();
			fail("tabs writable"); //$NON-NLS-1$
		} catch (UnsupportedOperationException e) {
			// The failed clear left both tabs in place.
			assertEquals(2, web.getTabs().size());
		}
	}

	@Test
	public void mergesProperties() {
		// An empty map adds nothing, so the properties stay null.
		Section section = new Section("s").addProperties(Collections.<String, String> emptyMap()); //$NON-NLS-1$
		assertNull(section.getProperties());
		section.addProperty("a", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		// The later value for key "a" replaces the earlier one.
		section.addProperties(Collections.singletonMap("a", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Collections.singletonMap("a", "2"), section.getProperties()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
