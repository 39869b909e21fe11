/*
 * Holds one comparison as an identifier path, an operator and its values. The path starts with a
 * single identifier, and each setParentIdentifier call pushes a new one to the front, so
 * getRootIdentifier reports the outermost parent.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory implementation of simple predicate.
 */
public class SimplePredicate implements ISimplePredicate {

	private final ArrayList<String> fIdentifierPath = new ArrayList<String>(1);
	private final ISimplePredicate.Operator fOperator;
	private final List<String> fValues;

	public SimplePredicate(String identifier, Operator op, String value) {
		// The single value is wrapped in an immutable one-element list, so adding to getValues()
		// throws.
		this(identifier, op, Collections.singletonList(value));
	}
	
	public SimplePredicate(String identifier, Operator op, List<String> values) {
		fIdentifierPath.add(identifier);
		fOperator = op;
		fValues = values;
	}
	
	public void setParentIdentifier(String identifier) {
		fIdentifierPath.add(0, identifier);
	}
	
	@Override
	public String getRootIdentifier() {
		return fIdentifierPath.get(0);
	}

	@Override
	public List<String> getIdentifierPath() {
		return fIdentifierPath;
	}

	@Override
	public Operator getOperator() {
		return fOperator;
	}

	@Override
	public List<String> getValues() {
		return fValues;
	}

}
