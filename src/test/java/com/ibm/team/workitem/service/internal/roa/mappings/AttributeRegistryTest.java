/*
 * Checks the shared AttributeRegistry against its attribute definitions: which attribute
 * identifiers each type lists and in what order, the owner type, attribute type, display name and
 * EMF path of single descriptors, and how declared but empty types differ from unknown ones. Each
 * test takes the registry from getInstance and only reads from it.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Reads the resources/rest/attribute-definitions.xml that the roa resources read. */
public class AttributeRegistryTest {

	/**
	 * Collects a type's descriptor identifiers in the order getAttributes returns them, so a test
	 * can compare the whole list at once through its toString form.
	 */
	private static List<String> ids(AttributeRegistry registry, String type) {
		List<String> ids = new ArrayList<String>();
		for (AttributeDescriptor descriptor : registry.getAttributes(type))
			ids.add(descriptor.getIdentifier());
		return ids;
	}

	@Test
	public void readsTypesWithTheirReferencedAttributes() throws Exception {
		AttributeRegistry registry = AttributeRegistry.getInstance();
		assertNotNull(registry.getLastModified());
		// The expected string fixes both the set and the order of the workItem attributes, so
		// reordering the definitions fails here.
		assertEquals("[links, attachments, teamArea]", ids(registry, "workItem").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeDescriptor teamArea = registry.getAttributeDescriptor("workItem", "teamArea"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("workItem", teamArea.getOwnerType()); //$NON-NLS-1$
		assertEquals("teamArea", teamArea.getAttributeType()); //$NON-NLS-1$
		assertTrue(teamArea.isReadOnly());
		assertFalse(teamArea.isCollection());
		assertTrue(registry.getAttributeDescriptor("workItem", "attachments").isCollection()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void trimmedDefinitionIsCopiedIntoEachType() throws Exception {
		AttributeRegistry registry = AttributeRegistry.getInstance();
		AttributeDescriptor inComment = registry.getAttributeDescriptor("comment", "summary"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Summary", inComment.getDisplayName()); //$NON-NLS-1$
		assertEquals("string", inComment.getAttributeType()); //$NON-NLS-1$
		assertEquals("content", inComment.getEMFPath()); //$NON-NLS-1$
		assertEquals("comment", inComment.getOwnerType()); //$NON-NLS-1$
		// The same attribute name resolves to a separate descriptor per type, each reporting its
		// own owner type: name reports projectArea under projectArea and teamArea under teamArea.
		AttributeDescriptor inProjectArea = registry.getAttributeDescriptor("projectArea", "name"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("projectArea", inProjectArea.getOwnerType()); //$NON-NLS-1$
		assertEquals("teamArea", registry.getAttributeDescriptor("teamArea", "name").getOwnerType()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(inProjectArea.getEMFPath());
	}

	@Test
	public void emptyAndUnknownTypes() throws Exception {
		AttributeRegistry registry = AttributeRegistry.getInstance();
		// An empty type still counts for hasAttributeType and an unknown one does not, but both
		// give an empty list rather than null, while a missing attribute gives a null descriptor
		// in either case.
		assertTrue(registry.hasAttributeType("empty")); //$NON-NLS-1$
		assertTrue(registry.getAttributes("empty").isEmpty()); //$NON-NLS-1$
		assertFalse(registry.hasAttributeType("unknown")); //$NON-NLS-1$
		assertTrue(registry.getAttributes("unknown").isEmpty()); //$NON-NLS-1$
		assertNull(registry.getAttributeDescriptor("unknown", "id")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(registry.getAttributeDescriptor("comment", "id")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
