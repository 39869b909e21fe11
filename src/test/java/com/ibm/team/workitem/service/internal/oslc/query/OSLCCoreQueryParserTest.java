/*
 * Checks that the OSLC core query parser turns a where clause into a flat list of simple
 * predicates, an order clause into identifier paths with a direction, and search terms into plain
 * strings. Braces flatten into their inner predicates, each with the outer property prefixed to
 * its path, so "dcterms:creator{foaf:name!=...}" yields the path [dcterms:creator, foaf:name]. Bad
 * where clauses must raise a syntax exception that carries the whole query text and, where
 * asserted, a position and a message prefix.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.team.workitem.service.internal.oslc.query.ISimplePredicate.Operator;

public class OSLCCoreQueryParserTest {

	/**
	 * The expected path is written with "/" and split here, so "dcterms:creator/x:n" stands for a
	 * two-element path; values are compared in order, as strings.
	 */
	private static void assertPredicate(ISimplePredicate p, String path, Operator op, String... values) {
		assertEquals(Arrays.asList(path.split("/")), p.getIdentifierPath()); //$NON-NLS-1$
		assertEquals(op, p.getOperator());
		assertEquals(Arrays.asList(values), p.getValues());
	}

	@Test
	public void parsesWhereIntoPredicates() throws Exception {
		List<ISimplePredicate> where = new OSLCCoreQueryParser().parseWhere(
				"dcterms:title=\"a \\\"b\\\"\" and dcterms:creator{foaf:name!=\"Bob\" and x:n<=2} and oslc:id in [1,<http://h/2>] and x:done=true and x:n>3"); //$NON-NLS-1$
		// Five top-level terms give six predicates because the braced term holds two; the escaped
		// quotes in the title come back unescaped, the IRI in the in-list loses its angle
		// brackets, and true and numbers come back as their text.
		assertEquals(6, where.size());
		assertPredicate(where.get(0), "dcterms:title", Operator.EQUALS, "a \"b\""); //$NON-NLS-1$ //$NON-NLS-2$
		assertPredicate(where.get(1), "dcterms:creator/foaf:name", Operator.NOT_EQUALS, "Bob"); //$NON-NLS-1$ //$NON-NLS-2$
		assertPredicate(where.get(2), "dcterms:creator/x:n", Operator.LTE, "2"); //$NON-NLS-1$ //$NON-NLS-2$
		assertPredicate(where.get(3), "oslc:id", Operator.IN, "1", "http://h/2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertPredicate(where.get(4), "x:done", Operator.EQUALS, "true"); //$NON-NLS-1$ //$NON-NLS-2$
		assertPredicate(where.get(5), "x:n", Operator.GREATER, "3"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A name that begins with a keyword (in, true, false) after 'and' or '{' keeps its start, and a negative number keeps its sign. */
	@Test
	public void parsesKeywordLedNamesAndNegativeNumbers() throws Exception {
		List<ISimplePredicate> where = new OSLCCoreQueryParser().parseWhere("x:n>=-3 and instance:n=2 and x:c{falsePositive:n=-1}"); //$NON-NLS-1$
		assertEquals(3, where.size());
		assertPredicate(where.get(0), "x:n", Operator.GTE, "-3"); //$NON-NLS-1$ //$NON-NLS-2$
		assertPredicate(where.get(1), "instance:n", Operator.EQUALS, "2"); //$NON-NLS-1$ //$NON-NLS-2$
		assertPredicate(where.get(2), "x:c/falsePositive:n", Operator.EQUALS, "-1"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void parsesOrderAndSearchTerms() throws Exception {
		// A leading "-" makes the first entry descending; the "+" inside the braces sets the
		// direction of the second entry, whose path holds both names.
		List<IOrderIdentifier> order = new OSLCCoreQueryParser().parseOrder("-dcterms:created, dcterms:creator{+foaf:name}"); //$NON-NLS-1$
		assertEquals(Arrays.asList("dcterms:created"), order.get(0).getIdentifierPath()); //$NON-NLS-1$
		assertEquals(false, order.get(0).ascending());
		assertEquals(Arrays.asList("dcterms:creator", "foaf:name"), order.get(1).getIdentifierPath()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(true, order.get(1).ascending());
		// The quotes are dropped and the inner space of "disk full" is kept.
		assertEquals(Arrays.asList("crash", "disk full"), new OSLCCoreQueryParser().parseSearchTerms("\"crash\",\"disk full\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The exception must report the exact query passed in; the final return is never reached,
	 * since fail throws.
	 */
	private static OSLCCoreQuerySyntaxException refusal(String where) {
		try {
			new OSLCCoreQueryParser().parseWhere(where);
		} catch (OSLCCoreQuerySyntaxException e) {
			assertEquals(where, e.getQuery());
			return e;
		}
		fail("accepted " + where); //$NON-NLS-1$
		return null;
	}

	@Test
	public void refusesBadSyntaxWithItsPosition() {
		// Position 4 is the offset of "b" in "a=1 b=2" (a=0, '='=1, '1'=2, space=3), where "and"
		// was expected.
		assertEquals(4, refusal("a=1 b=2").getPosition()); //$NON-NLS-1$
		assertTrue(refusal("a~1").getMessage().startsWith("Expected")); //$NON-NLS-1$ //$NON-NLS-2$
		// A bare word other than true or false is refused as a value.
		assertTrue(refusal("a=xyz").getMessage().startsWith("Unexpected symbol")); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty in-list, an unclosed brace and an unclosed string are each refused.
		refusal("a in []"); //$NON-NLS-1$
		refusal("a{b=1"); //$NON-NLS-1$
		refusal("a=\"open"); //$NON-NLS-1$
		// The input ends right after a backslash inside a string, which is reported as
		// unterminated.
		assertTrue(refusal("a=\"x\\").getMessage().startsWith("Unterminated")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
