package com.ibm.team.workitem.service.internal.roa.mappings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

/** Reads the resources/rest/internal-mapping.xml of src/test/resources. */
public class MappingTest {

	@Test
	public void mapsAttributeIdsBothWays() throws Exception {
		Mapping mapping = Mapping.getInternalMapping();
		assertEquals("dc:title", mapping.getExternalAttributeId("workItem", "summary")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("summary", mapping.getInternalAttributeId("workItem", "dc:title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("owner", mapping.getExternalAttributeId("workItem", "owner")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Value and id mappings are per type: "comment" has no mapping for "dc:title", so the
		// lookup returns its input unchanged.
		assertEquals("dc:title", mapping.getInternalAttributeId("comment", "dc:title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An attribute without an external id is not mapped.
		assertEquals("noExternalId", mapping.getExternalAttributeId("workItem", "noExternalId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void mapsTypeIdsBothWays() throws Exception {
		Mapping mapping = Mapping.getInternalMapping();
		assertEquals("ChangeRequest", mapping.getExternalTypeId("workItem")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("priorityType", mapping.getInternalTypeId("Priority")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("state", mapping.getExternalTypeId("state")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Other", mapping.getInternalTypeId("Other")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void attributeValuesComeBeforeTypeValues() throws Exception {
		Mapping mapping = Mapping.getInternalMapping();
		// The "priority" attribute's own mapping of "p1" wins over the one priorityType gives on
		// the next line.
		assertEquals("high", mapping.getExternalValue("workItem", "priority", "priorityType", "p1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("urgent", mapping.getExternalValue("workItem", "summary", "priorityType", "p1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Reverse lookups fall back the same way: "urgent" comes from priorityType, not from the
		// attribute.
		assertEquals("p1", mapping.getInternalValue("workItem", "priority", "priorityType", "urgent")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// A value that neither the attribute nor the type maps passes through unchanged.
		assertEquals("p9", mapping.getExternalValue("workItem", "priority", "priorityType", "p9")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// A value inside an attribute without external id goes to the enclosing type.
		assertEquals("x", mapping.getInternalValue("comment", "any", "workItem", "y")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void primaryValueKeepsTheReverseMapping() throws Exception {
		Mapping mapping = Mapping.getInternalMapping();
		// Two external values reach "p2" here, but mapping "p2" back gives only the primary one.
		assertEquals("p2", mapping.getInternalValue("workItem", "summary", "priorityType", "normal")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("medium", mapping.getExternalValue("workItem", "summary", "priorityType", "p2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void eachTypeGetsTheNamespacesDeclaredUpToIt() throws Exception {
		Mapping mapping = Mapping.getInternalMapping();
		Map<String, String> workItem = mapping.getNamespaceDeclarations("workItem"); //$NON-NLS-1$
		assertEquals("http://purl.org/dc/terms/", workItem.get("dc")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#", workItem.get("rdf")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> state = mapping.getNamespaceDeclarations("state"); //$NON-NLS-1$
		assertEquals("http://open-services.net/ns/core#", state.get("oslc")); //$NON-NLS-1$ //$NON-NLS-2$
		// Declarations do not spread sideways: "dc", declared for workItem, is not seen by state.
		assertFalse(state.containsKey("dc")); //$NON-NLS-1$
		// A type with nothing declared up to it gets an empty map, not null.
		assertEquals(0, mapping.getNamespaceDeclarations("priorityType").size()); //$NON-NLS-1$
	}
}
