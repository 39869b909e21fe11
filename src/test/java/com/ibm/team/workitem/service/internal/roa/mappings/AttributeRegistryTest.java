package com.ibm.team.workitem.service.internal.roa.mappings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Reads the resources/rest/attribute-definitions.xml of src/test/resources. */
public class AttributeRegistryTest {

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
		// Unknown and untrimmed references are left out.
		assertEquals("[id, summary, comments]", ids(registry, "workItem").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeDescriptor id = registry.getAttributeDescriptor("workItem", "id"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("workItem", id.getOwnerType()); //$NON-NLS-1$
		assertEquals("internalId", id.getEMFPath()); //$NON-NLS-1$
		assertEquals("integer", id.getAttributeType()); //$NON-NLS-1$
		assertTrue(id.isReadOnly());
		assertFalse(id.isCollection());
		assertTrue(registry.getAttributeDescriptor("workItem", "comments").isCollection()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void firstDefinitionWinsAndEachTypeGetsItsOwnCopy() throws Exception {
		AttributeRegistry registry = AttributeRegistry.getInstance();
		AttributeDescriptor inWorkItem = registry.getAttributeDescriptor("workItem", "summary"); //$NON-NLS-1$ //$NON-NLS-2$
		AttributeDescriptor inComment = registry.getAttributeDescriptor("comment", "summary"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Summary", inWorkItem.getDisplayName()); //$NON-NLS-1$
		assertEquals("string", inWorkItem.getAttributeType()); //$NON-NLS-1$
		assertNull(inWorkItem.getEMFPath());
		assertEquals("content", inComment.getEMFPath()); //$NON-NLS-1$
		assertEquals("comment", inComment.getOwnerType()); //$NON-NLS-1$
	}

	@Test
	public void emptyAndUnknownTypes() throws Exception {
		AttributeRegistry registry = AttributeRegistry.getInstance();
		assertTrue(registry.hasAttributeType("empty")); //$NON-NLS-1$
		assertTrue(registry.getAttributes("empty").isEmpty()); //$NON-NLS-1$
		assertFalse(registry.hasAttributeType("unknown")); //$NON-NLS-1$
		assertTrue(registry.getAttributes("unknown").isEmpty()); //$NON-NLS-1$
		assertNull(registry.getAttributeDescriptor("unknown", "id")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(registry.getAttributeDescriptor("comment", "id")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
