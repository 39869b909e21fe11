package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a simple query language into an AST. The AST is then better able to be translated into
 * Rational Team Concert Query statement, or any other "real" language, as desired.
 */
public class SimpleQueryParser {
	private static final String S_UNION = "union"; //$NON-NLS-1$
	private static final String S_AND = "and"; //$NON-NLS-1$

	private static final String S_EQ = "="; //$NON-NLS-1$
	private static final String S_NE = "!="; //$NON-NLS-1$
	private static final String S_LT = "<"; //$NON-NLS-1$
	private static final String S_GT = ">"; //$NON-NLS-1$
	private static final String S_LTE = "<="; //$NON-NLS-1$
	private static final String S_GTE = ">="; //$NON-NLS-1$

	// Regex to match a term - the federated property name, the opertor, and the
	// RHS of the expression (could be a datatype). All terms begin with the property
	// name so the beginning of the regex doesn't have balanced braces (to make the matching
	// groups a little easier).
	private static final String IN_TERM_END_CHAR = Character.toString(']');
	/**
	 * A property path of one or more optionally prefixed segments separated by "/", for example
	 * "dc:creator/foaf:name"; group 1 is the whole path.
	 */
	private static final String QNAME = "(([\\p{Alnum}\\.\\-_]+(:[\\p{Alnum}\\.\\-_]+)?)(/([\\p{Alnum}\\.\\-_]+(:[\\p{Alnum}\\.\\-_]+)?))*)";
	
	// Modifiers to the primary expression - specifying sort order and number of results
	private static final Pattern Q_SORT = Pattern.compile("\\p{Space}*/\\p{Space}*sort\\p{Space}*=\\p{Space}*" + QNAME + "$");
	/**
	 * Anchored at the end so only a trailing modifier is stripped from the query.
	 */
	private static final Pattern Q_LIMIT = Pattern.compile("\\p{Space}*/\\p{Space}*limit\\p{Space}*=\\p{Space}*(\\p{Digit}+)$");

	// Regex to match a conjunction - the AND operator or UNION operator.
	private static final Pattern Q_CON = Pattern.compile("^\\p{Space}+(" + S_AND + "|" + S_UNION + ")\\p{Space}");

	// Subparts of a term expression (individually named for code clarity).
	private static final String Q_PROP = QNAME;
	/**
	 * Alternation tries "<" before "<=", but backtracking into the value pattern still lets "<="
	 * and ">=" match as a whole.
	 */
	private static final String Q_OPER = "\\p{Space}*(" + S_EQ + "|" + S_NE + "|" + S_LT + "|" + S_GT + "|" + S_LTE + "|" + S_GTE + ")\\p{Space}*";
	/**
	 * Values are digits, true/false, a quoted string allowing escaped quotes and an optional
	 * "^^dateTime" suffix, or a URI in angle brackets.
	 */
	private static final String Q_VALUE = "(\\p{Digit}+|true|false|\"(\\\\\"|[^\"])*\"(\\^\\^dateTime)?|<[^>]*>)";

	// The whole regexp.
	private static final Pattern Q_TERM = Pattern.compile("^\\p{Space}*" + Q_PROP + Q_OPER + Q_VALUE);
	/**
	 * Only the opening "name in [" is matched here; the values are read one at a time afterwards.
	 */
	private static final Pattern Q_IN_TERM_BEG = Pattern.compile("^\\p{Space}*" + Q_PROP + "\\p{Space}*(in)\\p{Space}*\\[\\p{Space}*");
	private static final Pattern Q_IN_TERM_VALUE = Pattern.compile("(\\p{Space}*" + Q_VALUE + "\\p{Space}*(\\]|,))");

	// Groups in the above expression that contain useful information.
	private static final int G_CON = 1;
	private static final int G_PROP_NAME = 1;
	private static final int G_LIMIT_INT = 1;
	/**
	 * Group numbers follow the nesting of QNAME, whose six groups come before the operator group.
	 */
	private static final int G_OPERATOR = 7;
	private static final int G_VALUE = 8;
	private static final int G_IN_TERM_VALUE = 2;
	/**
	 * Group 5 is the "]" or "," that closes each value inside the brackets.
	 */
	private static final int G_IN_TERM_END_CHAR = 5;

	private static final String EX_BAD_OP = Messages.getString("app.query.exceptions.operator-error"); //$NON-NLS-1$
	private static final String EX_BAD_TERM = Messages.getString("app.query.exceptions.term-error"); //$NON-NLS-1$

	private static int parseTerm(String terms, Query ast) {
		Term parsed = null;
		int termEndingIndex = 0;
		Matcher match = Q_TERM.matcher(terms);

		if (match.find()) {
			String oper = match.group(G_OPERATOR);
			String name = match.group(G_PROP_NAME);
			String value = match.group(G_VALUE);
			Term.Datatype dt = null;

			// Strip a typed literal suffix and remember its datatype.
			if (value.endsWith("^^dateTime")) {
				// Ten is the length of "^^dateTime".
				value = value.substring(0, value.length() - 10);
				dt = Term.Datatype.dateTime;
			}

			if (oper.equals(S_EQ)) {
				// A quoted value ending in "*" is treated as a wildcard equality.
				if (value.endsWith("*\"")) { //$NON-NLS-1$
					parsed = new Eqw(name, value);
				} else {
					parsed = new Eq(name, value);
				}
			} else if (oper.equals(S_NE)) {
				parsed = new Ne(name, value);
			} else if (oper.equals(S_LT)) {
				parsed = new Lt(name, value);
			} else if (oper.equals(S_GT)) {
				parsed = new Gt(name, value);
			} else if (oper.equals(S_LTE)) {
				parsed = new Lte(name, value);
			} else if (oper.equals(S_GTE)) {
				parsed = new Gte(name, value);
			} else {
				throw new InvalidQuerySyntax(String.format(EX_BAD_OP, oper));
			}

			// Sets null when no datatype suffix was present, clearing any default.
			parsed.setDatatype(dt);
			termEndingIndex = match.end();
		}
		else {
			// "field in [value*]"
			Matcher inTermBegMatcher = Q_IN_TERM_BEG.matcher(terms);
			if (inTermBegMatcher.find()) {
				parsed = new In(inTermBegMatcher.group(1));
				
				Matcher inTermValuesMatcher = Q_IN_TERM_VALUE.matcher(terms);
				String value;
				String endChar;
				
				int valueStartIndex = inTermBegMatcher.end();
				if (inTermValuesMatcher.find(valueStartIndex)) {
					do {
						value = inTermValuesMatcher.group(G_IN_TERM_VALUE);
						endChar = inTermValuesMatcher.group(G_IN_TERM_END_CHAR);
						if (value != null) {
							parsed.addValue(value.trim());
						}
						valueStartIndex = inTermValuesMatcher.end();
					}
					while ((inTermValuesMatcher.find(valueStartIndex)) && (!IN_TERM_END_CHAR.equals(endChar)));
					
					// A list that never reached "]" is rejected below as a bad term.
					if (!IN_TERM_END_CHAR.equals(endChar)) {
						// if the last element wasn't "]", then disregard the parse of this term.
						parsed = null;
					}
					// Points just past "]", so the caller resumes at the next conjunction.
					termEndingIndex = valueStartIndex;				
				}				
			}
		}
		
		if (parsed == null) {
			throw new InvalidQuerySyntax(String.format(EX_BAD_TERM, terms));
		}
			
		ast.add(parsed);
		
		return termEndingIndex;
	}

	public static Query parse(String query) throws InvalidQuerySyntax {
		Query ast = new Query();
		Matcher match;
		String termString;
		int index = 0;

		// Pull off the modifiers at the end of the query, if any.
		match = Q_LIMIT.matcher(query);
		// Limit is removed before sort, so sort must come before limit when both are given; the
		// last match found wins.
		while (match.find()) {
			query = query.substring(0, match.start());
			// A digit run longer than int range makes valueOf throw NumberFormatException.
			ast.setLimit(Integer.valueOf(match.group(G_LIMIT_INT)));
		}

		match = Q_SORT.matcher(query);
		while (match.find()) {
			query = query.substring(0, match.start());
			ast.setSortProperty(match.group(G_PROP_NAME));
		}

		// Now get down to businesss!
		termString = query.trim();

		// An empty query is a parse problem.
		if (termString.isEmpty()) {
			throw new InvalidQuerySyntax(String.format(EX_BAD_TERM, query));
		}

		index = parseTerm(termString, ast);

		// Now iterate over the subsequent terms, if any.
		while ((termString = getRemainingTerms(termString, index)) != null) {
			// Each following term must be introduced by whitespace, then "and" or "union", then
			// whitespace.
			match = Q_CON.matcher(termString);
			if (!match.find()) {
				throw new InvalidQuerySyntax(String.format(EX_BAD_TERM, query));
			}

			// Add the union marker. Since we're left associative, we don't have to do any real work: just keep building
			// up the list of nodes. The AND is the default operation, so we don't have to add anything to the AST.
			if (match.group(G_CON).equals(S_UNION)) {
				ast.add(new Union());
			}

			// On to the next term...
			termString = termString.substring(match.end());
			index = parseTerm(termString, ast);
		}

		return ast;
	}

	private static String getRemainingTerms(String termString, int index) {
		// Returns null once the input is used up or only whitespace remains, which ends the term
		// loop.
		if (index >= termString.length()) {
			return null;
		} else {
			String remainingTerms = termString.substring(index);
			if (remainingTerms.trim().isEmpty()) {
				return null;
			} else {
				return remainingTerms;
			}
		}
	}
}
