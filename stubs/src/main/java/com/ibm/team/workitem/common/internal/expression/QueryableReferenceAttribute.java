// Stand-in for the host platform's QueryableReferenceAttribute: a step of a queryable attribute path on the link query model (an end's reference of a link, or its referenced item or URI), named by its query model field.
package com.ibm.team.workitem.common.internal.expression;

public abstract class QueryableReferenceAttribute implements com.ibm.team.workitem.common.expression.IQueryableAttribute {

	private final String fIdentifier;

	protected QueryableReferenceAttribute(String identifier) {
		fIdentifier = identifier;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public com.ibm.team.workitem.common.expression.IQueryableAttribute getChildAttribute(String identifier) {
		return null;
	}

	public String getAttributeType() {
		return "item"; //$NON-NLS-1$
	}

	public boolean isSynthetic() {
		return true;
	}

	public Object getValue(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, Object monitor) {
		return null;
	}

	public Object getNullValue() {
		return null;
	}

	public String getDisplayName() {
		return fIdentifier;
	}

	public boolean isStateExtension() {
		return false;
	}

	public Object hasNullValue() {
		return null;
	}
}
