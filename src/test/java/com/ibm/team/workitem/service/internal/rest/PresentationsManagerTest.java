package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.workitem.common.internal.presentations.AttributeTypePresentationIdBindingManager;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and reads the editor and quick information presentations
 * that it contributes.
 */
public class PresentationsManagerTest extends HostTests {

	/**
	 * Kind ids as contributed in plugin.xml; CATEGORY is an editor kind, the other two are quick
	 * information kinds.
	 */
	private static final String CATEGORY = "com.ibm.team.workitem.kind.internal.category"; //$NON-NLS-1$
	private static final String REFERENCE = "com.ibm.team.workitem.quickinformation.kind.reference"; //$NON-NLS-1$
	private static final String SUBSCRIBER = "com.ibm.team.workitem.quickinformation.kind.subscriber"; //$NON-NLS-1$

	@Test
	public void editorPresentationIsReadFromItsContribution() {
		PresentationsManager.WidgetBinding binding = PresentationsManager.getWidgetBinding(CATEGORY);
		assertEquals("categoryWidget", binding.getWidgetId()); //$NON-NLS-1$
		assertTrue(binding.needsAttribute());
		// The separator kind is bound but, unlike the category kind, needs no attribute.
		assertFalse(PresentationsManager.needsAttribute("com.ibm.team.workitem.kind.separator")); //$NON-NLS-1$
	}

	/** A custom attribute of each type that the code names, and of a list of categories, iterations or releases, is shown in the editor by its type's default kind. */
	@Test
	public void attributeTypesOfTheCodeHaveAWidgetForTheirDefaultKind() {
		// Each type name is first mapped to its presentation id; a null binding means the type has
		// no widget for its default kind.
		for (String type : new String[] { "workItemList", "item", "itemList", "stringList", "teamArea", "processArea", "processAreaList", "categoryList", "intervalList", "deliverableList" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			assertNotNull(type, PresentationsManager.getWidgetBinding(AttributeTypePresentationIdBindingManager.getAttributeTypePresentationId(type)));
	}

	@Test
	public void unknownEditorPresentationHasNoBindingAndNeedsAnAttribute() {
		assertNull(PresentationsManager.getWidgetBinding("no.such.kind")); //$NON-NLS-1$
		// A kind with no binding still counts as needing an attribute, so only kinds declared
		// otherwise, like the separator, are exempt.
		assertTrue(PresentationsManager.needsAttribute("no.such.kind")); //$NON-NLS-1$
	}

	@Test
	public void quickInformationPresentationIsReadFromItsContribution() {
		assertEquals("referenceWidget", QuickInformationManager.getPresentation(REFERENCE)); //$NON-NLS-1$
		assertEquals("References", QuickInformationManager.getDisplayName(REFERENCE)); //$NON-NLS-1$
		assertTrue(QuickInformationManager.getQuickInformationEntries().contains(SUBSCRIBER));
		// An unknown quick information kind answers null rather than failing.
		assertNull(QuickInformationManager.getPresentation("no.such.kind")); //$NON-NLS-1$
	}

	/** Each kind of entry that the quick information of the hover shows has a widget in the editor. */
	@Test
	public void quickInformationKindsOfTheHoverHaveAWidget() {
		for (String kind : new String[] { "workitem", "artifact", "enumeratingReference", "approval" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertNotNull(kind, QuickInformationManager.getPresentation("com.ibm.team.workitem.quickinformation.kind." + kind)); //$NON-NLS-1$
	}

	@Test
	public void displayNameFallsBackToTheKindAndHiddenIsAlwaysKnown() {
		// The subscriber kind has no display name of its own, so its kind id is answered; "Hidden"
		// is answered as itself although it is none of the kind ids.
		assertEquals(SUBSCRIBER, QuickInformationManager.getDisplayName(SUBSCRIBER));
		assertEquals("Hidden", QuickInformationManager.getDisplayName("Hidden")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
