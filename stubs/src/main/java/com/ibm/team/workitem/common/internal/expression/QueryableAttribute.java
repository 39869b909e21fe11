// Stand-in for the host platform's work item query model: a queryable attribute made from its descriptor; a child attribute keeps its parent.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;

public class QueryableAttribute implements IQueryableAttribute {

	private final QueryableAttributeDescriptor fDescriptor;
	private final QueryableAttribute fParent;

	public QueryableAttribute(QueryableAttributeDescriptor descriptor) {
		this(descriptor, null);
	}

	public QueryableAttribute(String identifier, String attributeType, String displayName) {
		this(new QueryableAttributeDescriptor(identifier, displayName, attributeType));
	}

	private QueryableAttribute(QueryableAttributeDescriptor descriptor, QueryableAttribute parent) {
		fDescriptor = descriptor;
		fParent = parent;
	}

	public String getIdentifier() {
		return fDescriptor.getIdentifier();
	}

	public IQueryableAttribute getChildAttribute(String identifier) {
		return new QueryableAttribute(new QueryableAttributeDescriptor(identifier, identifier, null), this);
	}

	/** The attribute this child attribute was taken from (null for a top-level one). */
	public IQueryableAttribute getParent() {
		return fParent;
	}

	@Override
	public String toString() {
		return fParent == null ? getIdentifier() : fParent + "." + getIdentifier(); //$NON-NLS-1$
	}

	public String getDisplayName() {
		return fDescriptor.getDisplayName();
	}

	public String getAttributeType() {
		return fDescriptor.getAttributeType();
	}

	public boolean isSynthetic() {
		return false;
	}

	/** The stand-in reads no attribute values from work items. */
	public Object getValue(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, Object monitor) {
		return null;
	}

	/** The value that stands for "unset": null for the stand-in's attribute types. */
	public Object getNullValue() {
		return null;
	}

	public boolean isStateExtension() {
		return false;
	}

	public Object hasNullValue() {
		return null;
	}
}
