package com.ibm.team.workitem.service.internal.oslc.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to make dealing with Query objects easier.
 */
public class QueryHelper {
	public static final String QUERY_ENCODING = "UTF-8"; //$NON-NLS-1$
	public static final String QUERY_WILDCARD = "*"; //$NON-NLS-1$
	public static final String NAME_SEPARATOR = "/"; //$NON-NLS-1$
	private static final String EX_PARSE_ERROR = Messages.getString("app.query.exceptions.invalid-form"); //$NON-NLS-1$
	private static final String EX_PROPERTY_ERROR = Messages.getString("app.query.exceptions.invalid-property-list"); //$NON-NLS-1$

	/**
	 * Converts an input string into a Query object. This functions behaves correctly whether the input is URL encoded
	 * or not, and of course once de-encoded is passed right to the Simple Query Language parser to handle  good
	 * bad and ugly as it will.
	 * @param query Query
	 * @return Query object made from the input.
	 * @throws InvalidQuerySyntax
	 */
	public Query parseInputQuery(String query) throws InvalidQuerySyntax {
		// Decoding is tried first so encoded input works; input that is not valid encoding (for
		// example a stray "%") falls through to parsing the raw text.
		try {
			return SimpleQueryParser.parse(URLDecoder.decode(query, "UTF-8")); //$NON-NLS-1$
		} catch (IllegalArgumentException iae) {
			// Not URL encoded - no worries, press on...
			return SimpleQueryParser.parse(query);
		} catch (UnsupportedEncodingException uee) {
			// UTF-8 is always supported by the platform, so this branch is not expected to run.
			throw new InvalidQuerySyntax(EX_PARSE_ERROR);
		}
	}

	/**
	 * Process a (possibly URL-encoded) list of comma-delimited property names to be returned
	 * with a query response, transforming them into a native list.
	 * @throws InvalidQuerySyntax
	 */
	public List<String> parsePropertyList(String propertyString) throws InvalidQuerySyntax {
		List<String> properties = new ArrayList<String>();
		String decoded = null;

		try {
			decoded = URLDecoder.decode(propertyString, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new InvalidQuerySyntax(EX_PROPERTY_ERROR);
		}

		// Commas may carry surrounding whitespace, so "a , b" yields "a" and "b"; an empty input
		// gives one empty name.
		String[] split = decoded.split("\\p{Space}*,\\p{Space}*"); //$NON-NLS-1$
		for (int i = 0; i < split.length; i++) {
			String prop = split[i].trim();
			// A name with an inner space, such as "a b", is rejected rather than split.
			if (prop.contains(" ")) { //$NON-NLS-1$
				throw new InvalidQuerySyntax(EX_PROPERTY_ERROR);
			}
			properties.add(prop);
		}

		return properties;
	}

	/**
	 * Process a (possibly URL-encoded) list of comma-delimited prefix/namespace pairs to be expanded in property names
	 * in the course of query processing.
	 * @throws InvalidQuerySyntax
	 */
	public Map<String, String> parseNamespaceList(String namespaceString) throws InvalidQuerySyntax {
		Map<String, String> namespaces = new HashMap<String, String>();
		String decoded = null;

		try {
			decoded = URLDecoder.decode(namespaceString, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new InvalidQuerySyntax(EX_PROPERTY_ERROR);
		}

		String[] split = decoded.split("\\p{Space}*,\\p{Space}*"); //$NON-NLS-1$
		for (int i = 0; i < split.length; i++) {
			// Each entry must be exactly "prefix=namespace"; zero or several "=" fail the length
			// check.
			String[] pair = split[i].trim().split("\\p{Space}*=\\p{Space}*"); //$NON-NLS-1$
			if (pair.length != 2) {
				throw new InvalidQuerySyntax(EX_PROPERTY_ERROR);
			}

			String pr = pair[0].trim();
			String ns = pair[1].trim();
			if (pr.contains(" ") || ns.contains(" ")) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new InvalidQuerySyntax(EX_PROPERTY_ERROR);
			}

			// A repeated prefix keeps the last namespace given.
			namespaces.put(pr, ns);
		}

		return namespaces;
	}
}
