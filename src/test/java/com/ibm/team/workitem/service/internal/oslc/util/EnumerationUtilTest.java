package com.ibm.team.workitem.service.internal.oslc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.Literal;

public class EnumerationUtilTest {

	/** name, then attribute name/value pairs. */
	private static <T extends ModelElement> T element(T element, String name, String... attributes) {
		element.setName(name);
		// Attributes come in name/value pairs. An odd count reads one past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attributes.length; i += 2)
			element.setAttribute(attributes[i], attributes[i + 1]);
		return element;
	}

	/** One enumeration "severity" with the literal ids in this order, "s2" the default. */
	private static Enumeration severity(String name, String... literalIds) {
		ConfigurationDataElement data = element(new ConfigurationDataElement(), "configuration-data"); //$NON-NLS-1$
		ModelElement enumeration = element(new ModelElement(), "enumeration", "attributeTypeId", "severity", "name", name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String id : literalIds)
			enumeration.addChildElement(element(new ModelElement(), "literal", "id", id, "name", id.toUpperCase(), "default", String.valueOf(id.equals("s2")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		data.addChildElement(enumeration);
		return EnumerationUtil.findEnumerations(null, data).get(0);
	}

	/**
	 * The "other" child and the "notAnEnumeration" element are skipped. The "empty" enumeration
	 * still counts, with no literals, which gives 2 enumerations. Priority keeps 3 literals.
	 */
	@Test
	public void readsEnumerationsAndTheirLiteralFlags() {
		ConfigurationDataElement data = element(new ConfigurationDataElement(), "configuration-data"); //$NON-NLS-1$
		ModelElement priority = element(new ModelElement(), "enumeration", "attributeTypeId", "priority", "name", "Priority"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		priority.addChildElement(element(new ModelElement(), "literal", "id", "p0", "name", "None", "null", "true", "icon", "i.gif")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		priority.addChildElement(element(new ModelElement(), "other")); //$NON-NLS-1$
		priority.addChildElement(element(new ModelElement(), "literal", "id", "p1", "default", "TRUE", "archived", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		priority.addChildElement(element(new ModelElement(), "literal", "id", "p2", "default", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		data.addChildElement(priority);
		data.addChildElement(element(new ModelElement(), "notAnEnumeration")); //$NON-NLS-1$
		data.addChildElement(element(new ModelElement(), "enumeration", "attributeTypeId", "empty")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		List<Enumeration> result = EnumerationUtil.findEnumerations(null, data);
		assertEquals(2, result.size());
		Enumeration e = result.get(0);
		assertEquals("Priority", e.getName()); //$NON-NLS-1$
		assertEquals(3, e.getLiterals().size());
		// p0 carries "null"="true", which makes it the unassigned literal. p1 is marked "TRUE" and
		// p2 "true", and the default read back is p2.
		Literal p0 = e.getLiterals().get(0);
		assertEquals("None", p0.getName()); //$NON-NLS-1$
		assertEquals("i.gif", p0.getIconUrl()); //$NON-NLS-1$
		assertEquals("p0", e.getUnassignedLiteralId()); //$NON-NLS-1$
		assertEquals("p2", e.getDefaultLiteralId()); //$NON-NLS-1$
		assertTrue(e.getLiterals().get(1).isArchived());
		assertFalse(p0.isArchived());
		assertTrue(result.get(1).getLiterals().isEmpty());
		// The lookup key is "priority", the attribute type id, while the name is "Priority".
		assertSame(e, EnumerationUtil.findEnumeration(result, "priority")); //$NON-NLS-1$
		assertNull(EnumerationUtil.findEnumeration(result, "severity")); //$NON-NLS-1$
	}

	/**
	 * Literal order does not matter, and a null name equals a blank one. A trailing space in the
	 * name, a different literal id, a missing literal or a different default each make the
	 * enumerations differ.
	 */
	@Test
	public void comparesEnumerationsByFieldsAndLiteralIds() {
		Enumeration e = severity("Severity", "s1", "s2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(EnumerationUtil.isSameEnumeration(e, severity("Severity", "s1", "s2"), false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(EnumerationUtil.isSameEnumeration(e, severity("Severity", "s2", "s1"), false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(EnumerationUtil.isSameEnumeration(severity(null), severity(" "), false)); //$NON-NLS-1$
		assertFalse(EnumerationUtil.isSameEnumeration(e, severity("Severity ", "s1", "s2"), false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(EnumerationUtil.isSameEnumeration(e, severity("Severity", "s1", "s3"), false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(EnumerationUtil.isSameEnumeration(e, severity("Severity", "s1"), false)); //$NON-NLS-1$ //$NON-NLS-2$
		// The arguments are reversed here: an enumeration with no literals against one with two.
		assertFalse(EnumerationUtil.isSameEnumeration(severity("Severity"), e, false)); //$NON-NLS-1$
		Enumeration otherDefault = severity("Severity", "s1", "s2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		otherDefault.setDefaultLiteralId("s1"); //$NON-NLS-1$
		assertFalse(EnumerationUtil.isSameEnumeration(e, otherDefault, false));
	}

	@Test
	public void storeInDBComparesPositionWithStoredSequence() {
		// Literals read from configuration have no stored sequence (0), so only the first position matches.
		assertTrue(EnumerationUtil.isSameEnumeration(severity("S", "s1"), severity("S", "s1"), true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// With two literals, s2 sits at position 1 but has stored sequence 0, so even identical
		// lists compare unequal.
		assertFalse(EnumerationUtil.isSameEnumeration(severity("S", "s1", "s2"), severity("S", "s1", "s2"), true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
