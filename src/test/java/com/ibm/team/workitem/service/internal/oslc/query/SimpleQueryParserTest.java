/*
 * Checks the simple query parser and QueryHelper: terms joined by "and", a union marker, trailing
 * /sort and /limit modifiers, percent-decoded input, and comma lists of properties and of
 * prefix=IRI namespace pairs. Each kind of bad input must raise InvalidQuerySyntax.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class SimpleQueryParserTest {

	@Test
	public void parsesTermsConjunctionsAndModifiers() {
		Query q = new QueryHelper().parseInputQuery(
				"dc:title=\"crash*\" and rtc:state in [\"open\", <http://s/1>] union dc:modified>=\"2010\"^^dateTime and rtc:n!=3 /sort=dc:title /limit=10"); //$NON-NLS-1$
		assertTrue(q.get(0) instanceof Eqw);
		// The Union marker sits at index 2, between the second and third terms; it is removed
		// before printing.
		assertTrue(q.hasUnion() && q.remove(2) instanceof Union);
		// With the marker gone, the four terms print in order, the typed literal's type gains the
		// xsd prefix, and hasUnion prints false.
		assertEquals("[dc:title = \"crash*\", rtc:state in [\"open\", <http://s/1>], dc:modified >= \"2010\"^^xsd:dateTime, rtc:n != 3] /sort=dc:title /limit=10 /hasUnion=false", //$NON-NLS-1$
				q.toString());
		assertEquals(Arrays.asList("dc:title", "rtc:state", "dc:modified", "rtc:n"), q.getDistinctPropertyNames()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// %2F decodes to "/", splitting the path into two names, and %3C%3D decodes to "<=".
		assertEquals(Arrays.asList("a", "b"), ((Term) new QueryHelper().parseInputQuery("a%2Fb%3C%3D2").get(0)).getPropertyNameList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(OperatorKind.LessThanOrEqual, ((Term) SimpleQueryParser.parse("a<=2").get(0)).getOperatorKind()); //$NON-NLS-1$
	}

	@Test
	public void refusesBadTerms() {
		// Refused in turn: blank input, an unknown operator, "or", a missing "and", an unclosed
		// list and an unquoted word as a value.
		for (String bad : new String[] { " ", "a ~ 1", "a=1 or b=2", "a=1 b=2", "a in [1, 2", "a=open" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			try {
				SimpleQueryParser.parse(bad);
				fail("accepted " + bad); //$NON-NLS-1$
			} catch (InvalidQuerySyntax e) {
				assertTrue(e.getMessage().startsWith("Invalid query term")); //$NON-NLS-1$
			}
		}
	}

	@Test
	public void parsesPropertyAndNamespaceLists() {
		QueryHelper helper = new QueryHelper();
		// The %20 around the comma is decoded and trimmed away.
		assertEquals(Arrays.asList("dc:title", "rtc:state"), helper.parsePropertyList("dc:title%20,%20rtc:state")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("http://purl.org/dc/", helper.parseNamespaceList("rtc=http://r/, dc = http://purl.org/dc/").get("dc")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Refused: two "=" signs, no "=", and a space inside the prefix.
		for (String bad : new String[] { "a=b=c", "a", "a b=c" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				helper.parseNamespaceList(bad);
				fail("accepted " + bad); //$NON-NLS-1$
			} catch (InvalidQuerySyntax e) {
				// expected
			}
		}
		try {
			// A space inside a property name is refused.
			helper.parsePropertyList("a b, c"); //$NON-NLS-1$
			fail();
		} catch (InvalidQuerySyntax e) {
			// expected
		}
	}
}
