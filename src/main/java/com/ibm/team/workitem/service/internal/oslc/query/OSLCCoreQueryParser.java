/*
 * Recursive-descent parser for OSLC query strings: parseWhere yields comparison predicates,
 * parseOrder yields sort keys and parseSearchTerms yields quoted terms. All three share one
 * cursor. fSyntaxString holds the input, fCurrentPos the next unread character, and fCurrentSym
 * the symbol nextSymbol last read and already consumed. Identifiers, numbers, strings and URI
 * references are scanned character by character, while punctuation and keywords go through
 * nextSymbol, so each grammar method must leave the next symbol loaded for its caller to test.
 * Nested braces prefix the inner results with the enclosing identifier, flattening the tree into
 * one list.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.oslc.query.ISimplePredicate.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OSLCCoreQueryParser {

	public static String SYM_AND = "and";
	public static String SYM_IN = "in";
	public static String SYM_TRUE = "true";
	public static String SYM_FALSE = "false";
	public static String SYM_EQ = "=";
	public static String SYM_NEQ = "!=";
	public static String SYM_LTE = "<=";
	public static String SYM_GTE = ">=";
	public static String SYM_CURLY_OPEN = "{";
	public static String SYM_CURLY_CLOSE = "}";
	public static String SYM_SQ_OPEN = "[";
	public static String SYM_SQ_CLOSE = "]";
	public static String SYM_COMMA = ",";

	public static String SYM_ANG_OPEN = ("<");
	public static String SYM_ANG_CLOSE = (">");
	public static String SYM_DBL_QUOTE = ("\"");
	public static String SYM_PLUS = ("+");
	public static String SYM_MINUS = ("-");

	/**
	 * These characters end an identifier, along with whitespace: { = > ! < , }. Brackets, quotes,
	 * plus and minus are not in the list, so they can appear inside an identifier.
	 */
	private static char[] IDENTIFIER_TERMINALS = {SYM_CURLY_OPEN.charAt(0), SYM_EQ.charAt(0), SYM_ANG_CLOSE.charAt(0), SYM_NEQ.charAt(0), SYM_ANG_OPEN.charAt(0), SYM_COMMA.charAt(0), SYM_CURLY_CLOSE.charAt(0)};
	/**
	 * Order matters because getSymbol returns the first match. "<=" and ">=" are listed before "<"
	 * and ">", so "<=" lexes as one symbol rather than "<" followed by "=".
	 */
	private static List<String> fgSymbols = Arrays.asList(SYM_AND, SYM_IN, SYM_TRUE, SYM_FALSE, SYM_EQ, SYM_NEQ, SYM_LTE, SYM_GTE, SYM_CURLY_OPEN, SYM_CURLY_CLOSE, SYM_SQ_OPEN, SYM_SQ_CLOSE,
			SYM_COMMA, SYM_ANG_OPEN, SYM_ANG_CLOSE, SYM_DBL_QUOTE, SYM_PLUS, SYM_MINUS);
	
	private String fSyntaxString;
	private int fCurrentPos;
	/**
	 * Null means no symbol started at the cursor, and in that case the cursor did not move.
	 */
	private String fCurrentSym;

	public OSLCCoreQueryParser() {
	}
	
	/**
	 * Parses the specified where syntax into Predicate representation.
	 * 
	 * Any syntax errors will cause a {@link OSLCCoreQuerySyntaxException}.
	 * 
	 * Any subsequent interaction with this parser after the Exception is thrown
	 * will cause undefined behavior.
	 */
	public List<ISimplePredicate> parseWhere(String syntaxString) throws OSLCCoreQuerySyntaxException {
		List<ISimplePredicate> predicates = new ArrayList<ISimplePredicate>();

		init(syntaxString);
		
		// No symbol is read first, because a where clause begins with an identifier and
		// identifier() scans it straight from the cursor.
		compoundTerm(predicates);
		
		// If the grammar leaves text unconsumed, such as a trailing word that is not a symbol, the
		// cursor stops short of the end and the input is rejected.
		if (fCurrentPos != fSyntaxString.length()) {
			throw new OSLCCoreQuerySyntaxException(Messages.getString("OSLCCoreQueryParser.EARLY_TERMINATION"), fSyntaxString, fCurrentPos);
		}
		
		return predicates;
	}
	
	/**
	 * Parses the specified order syntax into a list of order identifiers.
	 * 
	 * Any syntax errors will cause a {@link OSLCCoreQuerySyntaxException}.
	 * 
	 * Any subsequent interaction with this parser after the Exception is thrown
	 * will cause undefined behavior.
	 */
	public List<IOrderIdentifier> parseOrder(String syntaxString) throws OSLCCoreQuerySyntaxException {
		List<IOrderIdentifier> identifiers = new ArrayList<IOrderIdentifier>();
		
		init(syntaxString);
		
		// Start parsing
		nextSymbol();
		// The initial nextSymbol lets sortTerm test for a leading + or -. If the clause starts
		// with an identifier instead, no symbol matches and the cursor stays put.
		sortTerms(identifiers);
		
		if (fCurrentPos != fSyntaxString.length()) {
			throw new OSLCCoreQuerySyntaxException(Messages.getString("OSLCCoreQueryParser.EARLY_TERMINATION"), fSyntaxString, fCurrentPos);
		}
		
		return identifiers;
	}

	/**
	 * Parses the specified search terms syntax into a list of strings.
	 * 
	 * Any syntax errors will cause a {@link OSLCCoreQuerySyntaxException}.
	 * 
	 * Any subsequent interaction with this parser after the Exception is thrown
	 * will cause undefined behavior.
	 */
	public List<String> parseSearchTerms(String syntaxString) throws OSLCCoreQuerySyntaxException {
		List<String> searchTerms = new ArrayList<String>();
		
		init(syntaxString);
		
		// Start parsing
		nextSymbol();
		// A quoted term must come first, so the symbol read above must be a double quote; for
		// example "a","b" yields [a, b].
		searchTerms(searchTerms);
		
		if (fCurrentPos != fSyntaxString.length()) {
			throw new OSLCCoreQuerySyntaxException(Messages.getString("OSLCCoreQueryParser.EARLY_TERMINATION"), fSyntaxString, fCurrentPos);
		}
		
		return searchTerms;
	}
	
	private void init(String syntaxString) {
		fSyntaxString = syntaxString;
		fCurrentSym = null;
		fCurrentPos = 0;
	}
	
	private void searchTerms(List<String> searchTerms) throws OSLCCoreQuerySyntaxException {
		searchTerm(searchTerms);
		
		while (SYM_COMMA.equals(getCurrentSymbol())) {
			nextSymbol();
			searchTerm(searchTerms);
		}
	}
	
	/**
	 * string() stops before the closing quote and then reads it as the current symbol. The final
	 * nextSymbol moves past that quote to expose a following comma, if any.
	 */
	private void searchTerm(List<String> searchTerms) throws OSLCCoreQuerySyntaxException {
		assertSymbol(SYM_DBL_QUOTE);
		
		searchTerms.add(string());
		
		assertSymbol(SYM_DBL_QUOTE);
		nextSymbol();
	}
	
	private void sortTerms(List<IOrderIdentifier> identifiers) throws OSLCCoreQuerySyntaxException {
		sortTerm(identifiers);
		
		while (SYM_COMMA.equals(getCurrentSymbol())) {
			nextSymbol();
			sortTerm(identifiers);
		}
	}
	
	/**
	 * Accepts either a signed leaf such as -dc:modified, or an identifier followed by braces whose
	 * inner sort terms all take that identifier as their parent. An unsigned identifier without
	 * braces fails at the assertion for {.
	 */
	private void sortTerm(List<IOrderIdentifier> identifiers) throws OSLCCoreQuerySyntaxException {
		String operator = getCurrentSymbol();
		
		if (SYM_PLUS.equals(operator) || SYM_MINUS.equals(operator)) {
			nextSymbol();
			
			boolean ascending = SYM_PLUS.equals(operator);
			
			String identifier = identifier();
			identifiers.add(new OrderIdentifier(identifier, ascending));
		} else {
			String identifier = identifier();
			
			assertSymbol(SYM_CURLY_OPEN);
			nextSymbol();
			
			ArrayList<IOrderIdentifier> subIdentifiers = new ArrayList<IOrderIdentifier>();
			sortTerms(subIdentifiers);
			
			// The inner keys were built first, so prepending here puts the outer identifier at the
			// front of each path.
			for (IOrderIdentifier subIdentifier : subIdentifiers) {
				((OrderIdentifier) subIdentifier).setParentIdentifier(identifier);
				identifiers.add(subIdentifier);
			}
			
			assertSymbol(SYM_CURLY_CLOSE);
			nextSymbol();
		}
	}
	
	/**
	 * Parses simple terms joined by "and". Each simpleTerm ends having read the next symbol, so
	 * this loop sees "and", "}" or null.
	 */
	private void compoundTerm(List<ISimplePredicate> predicates) throws OSLCCoreQuerySyntaxException {
		simpleTerm(predicates);
		
		while (SYM_AND.equals(getCurrentSymbol())) {
			skipWhiteSpace();
			
			simpleTerm(predicates);
		}
	}
	
	/**
	 * identifier() has already read the symbol that follows the name, and that symbol decides the
	 * form: { for a nested clause, "in" for a value list, and otherwise a comparison operator.
	 */
	private void simpleTerm(List<ISimplePredicate> predicates) throws OSLCCoreQuerySyntaxException {
		String identifier = identifier();
		
		// Nested select syntax
		if (SYM_CURLY_OPEN.equals(getCurrentSymbol())) {
			skipWhiteSpace();

			List<ISimplePredicate> subPredicates = new ArrayList<ISimplePredicate>();
			// Recursion handles deeper nesting. For example, oslc_cm:owner{foaf:name="x"} yields
			// one predicate with oslc_cm:owner set as its parent.
			compoundTerm(subPredicates);
			
			for (ISimplePredicate subPredicate : subPredicates) {
				((SimplePredicate) subPredicate).setParentIdentifier(identifier);
				predicates.add(subPredicate);
			}
			
			assertSymbol(SYM_CURLY_CLOSE);
			nextSymbol();
		} else if (SYM_IN.equals(getCurrentSymbol())) {
			nextSymbol();
			
			List<String> values = inValues();
			predicates.add(new SimplePredicate(identifier, Operator.IN, values));
		} else {
			String op = comparisonOp();
			String value = value();
			
			predicates.add(new SimplePredicate(identifier, mapOperator(op), value));
		}
	}
	
	/**
	 * Reads one literal (<uri>, "string", true, false or a decimal) and then advances, so the
	 * caller sees the symbol after it.
	 */
	private String value() throws OSLCCoreQuerySyntaxException {
		String value = null;
		
		if (SYM_ANG_OPEN.equals(getCurrentSymbol())) {
			value = uriRef();
			assertSymbol(SYM_ANG_CLOSE);
		} else if (SYM_DBL_QUOTE.equals(getCurrentSymbol())) {
			value = string();
			assertSymbol(SYM_DBL_QUOTE);
		} else if (SYM_TRUE.equals(getCurrentSymbol()) || SYM_FALSE.equals(getCurrentSymbol())) {
			value = getCurrentSymbol();
		} else if (fCurrentPos < fSyntaxString.length() && Character.isDigit(fSyntaxString.charAt(fCurrentPos))) {
			value = SYM_MINUS.equals(getCurrentSymbol()) ? SYM_MINUS + decimal() : decimal();
		} else {
			throw new OSLCCoreQuerySyntaxException(NLS.bind(Messages.getString("OSLCCoreQueryParser.UNEXPECTED_SYMBOL"), getCurrentSymbol(), new Object[] {}), fSyntaxString, fCurrentPos);
		}
		
		nextSymbol();
		
		return value;
	}
	
	/**
	 * At least one value is required: for [] the first value() call finds ] and throws. Each loop
	 * pass reads the value's first symbol before value() inspects it.
	 */
	private List<String> inValues() throws OSLCCoreQuerySyntaxException {
		assertSymbol(SYM_SQ_OPEN);
		
		List<String> values = new ArrayList<String>();
		
		do {
			nextSymbol();
			
			values.add(value());
		} while (SYM_COMMA.equals(getCurrentSymbol()));
		
		assertSymbol(SYM_SQ_CLOSE);
		nextSymbol();
		
		return values;
	}
	
	/**
	 * Scans up to whitespace or a terminal character and then reads the following symbol. For
	 * example, dc:title="x" returns dc:title and leaves = as the current symbol. It returns an
	 * empty string if a terminal comes first.
	 */
	private String identifier() {
		skipWhiteSpace();
		
		int startPos = fCurrentPos;
		
		while (fCurrentPos < fSyntaxString.length()) {
			char c = fSyntaxString.charAt(fCurrentPos);
			
			if (Character.isWhitespace(c) || contains(IDENTIFIER_TERMINALS, c)) {
				break;
			}
			
			fCurrentPos++;
		}
		
		int endPos = fCurrentPos;
		
		nextSymbol();
		
		return fSyntaxString.substring(startPos, endPos);
	}
	
	private void skipWhiteSpace() {
		while (fCurrentPos < fSyntaxString.length() && Character.isWhitespace(fSyntaxString.charAt(fCurrentPos))) {
			fCurrentPos++;
		}
	}

	/**
	 * Consumes digits only, with no sign, point or exponent, and reads no symbol afterwards.
	 */
	private String decimal() {
		int startPos = fCurrentPos;
		
		while (fCurrentPos < fSyntaxString.length()) {
			char c = fSyntaxString.charAt(fCurrentPos);
			
			if (!Character.isDigit(c)) {
				break;
			}
			
			fCurrentPos++;
		}
		
		int endPos = fCurrentPos;
		
		return fSyntaxString.substring(startPos, endPos);
	}
	
	/**
	 * Starts just after the opening quote and stops before the closing one, which nextSymbol then
	 * reads. A backslash makes the next character literal, so a\"b yields a"b. Unterminated input
	 * runs to the end and leaves no symbol, so the caller's quote assertion fails.
	 */
	private String string() throws OSLCCoreQuerySyntaxException {
		StringBuilder builder = new StringBuilder();
		
		while (fCurrentPos < fSyntaxString.length()) {
			char c = fSyntaxString.charAt(fCurrentPos);
			
			if (c == '"') {
				break;
			}
		
			if (c == '\\') {
				// A backslash as the last character has nothing to escape and raises
				// UNTERMINATED_ESC_LITERAL.
				assertEscapePosition(fCurrentPos + 1);
				fCurrentPos++;
			}
			
			builder.append(fSyntaxString.charAt(fCurrentPos));
			
			fCurrentPos++;
		}
		
		nextSymbol();
		
		return builder.toString();
	}
	
	/**
	 * Takes everything up to the next > with no escaping, then reads that > as the current symbol.
	 * If no > follows, the caller's assertion fails.
	 */
	private String uriRef() {
		int startPos = fCurrentPos;
		
		while (fCurrentPos < fSyntaxString.length()) {
			char c = fSyntaxString.charAt(fCurrentPos);
			
			if (c == '>') {
				break;
			}
			
			fCurrentPos++;
		}
		
		int endPos = fCurrentPos;
		
		nextSymbol();
		
		return fSyntaxString.substring(startPos, endPos);
	}
	
	private String comparisonOp() throws OSLCCoreQuerySyntaxException {
		String op = getCurrentSymbol();
		
		// Only these six comparison symbols are accepted, so the final throw in mapOperator is
		// never reached from simpleTerm.
		assertSymbol(SYM_EQ, SYM_NEQ, SYM_LTE, SYM_GTE, SYM_ANG_OPEN, SYM_ANG_CLOSE);
		
		nextSymbol();
		
		return op;
	}
	
	private String getCurrentSymbol() {
		return fCurrentSym;
	}
	
	/**
	 * Skips whitespace and consumes one symbol if one starts there. Otherwise it leaves the cursor
	 * on the unread text, which identifier(), decimal() and the other scanners then read.
	 */
	private void nextSymbol() {
		skipWhiteSpace();
		
		String symbol = getSymbol(fSyntaxString, fCurrentPos);
		
		if (symbol != null) {
			fCurrentPos += symbol.length();
		}
		
		fCurrentSym = symbol;
	}
	
	/**
	 * Does not advance the cursor. A null current symbol never matches.
	 */
	private void assertSymbol(String... symbols) throws OSLCCoreQuerySyntaxException {
		for (String sym : symbols) {
			if (sym.equals(getCurrentSymbol())) {
				return;
			}
		}
		
		throw new OSLCCoreQuerySyntaxException(NLS.bind(Messages.getString("OSLCCoreQueryParser.EXPECTED_VS_ACTUAL"), symbols, new Object[] {getCurrentSymbol()}), fSyntaxString, fCurrentPos);
	}
	
	private void assertEscapePosition(int position) throws OSLCCoreQuerySyntaxException {
		if (position >= fSyntaxString.length()) {
			throw new OSLCCoreQuerySyntaxException(Messages.getString("OSLCCoreQueryParser.UNTERMINATED_ESC_LITERAL"), fSyntaxString, fCurrentPos);
		}
	}
	
	private String getSymbol(String string, int pos) {
		int length = string.length();
		
		for (String sym : fgSymbols) {
			if (length >= pos + sym.length()) {
				boolean match = true;
				
				for (int i = 0; i < sym.length(); i++) {
					if (sym.charAt(i) != string.charAt(pos + i)) {
						match = false;
						break;
					}
				}
				
				if (match) {
					return sym;
				}
			}
		}
		
		return null;
	}
	
	private static boolean contains(char[] terminals, char c) {
		for (char terminal : terminals) {
			if (terminal == c) {
				return true;
			}
		}
		
		return false;
	}
	
	private static Operator mapOperator(String op) {
		if (SYM_EQ.equals(op)) {
			return Operator.EQUALS;
		} else if (SYM_NEQ.equals(op)) {
			return Operator.NOT_EQUALS;
		} else if (SYM_LTE.equals(op)) {
			return Operator.LTE;
		} else if (SYM_GTE.equals(op)) {
			return Operator.GTE;
		} else if (SYM_ANG_OPEN.equals(op)) {
			return Operator.LESS;
		} else if (SYM_ANG_CLOSE.equals(op)) {
			return Operator.GREATER;
		}
		
		throw new IllegalStateException();
	}
}
