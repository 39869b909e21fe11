// Stand-in for the host platform's LinkExistsOperation: an attribute operation that tests only whether a link of the attribute's type exists (or not).
package com.ibm.team.workitem.common.internal.query;

import com.ibm.team.workitem.common.model.AttributeOperation;

public abstract class LinkExistsOperation extends AttributeOperation {
	private final boolean fNegation;

	protected LinkExistsOperation(String identifier, boolean negation) {
		super(identifier, Kind.NONE, null);
		fNegation = negation;
	}

	@Override
	public boolean isNegation() {
		return fNegation;
	}

	@Override
	public boolean supportsMultiValuesPredicate(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
		return false;
	}
}
