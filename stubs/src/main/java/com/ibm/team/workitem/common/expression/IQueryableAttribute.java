// Stand-in for the host platform's work item query model: an attribute that queries may compare.
package com.ibm.team.workitem.common.expression;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;

public interface IQueryableAttribute {

	String getIdentifier();

	/** The attribute with this identifier under this one, such as a field of a structured value. */
	IQueryableAttribute getChildAttribute(String identifier);

	String getAttributeType();

	boolean isSynthetic();

	Object getValue(IWorkItem arg0, IEvaluationContext arg1, Object arg2);

	Object getNullValue();

	String getDisplayName();

	boolean isStateExtension();

	/** The attribute this one is reached through (for a path attribute); null for a top-level attribute. */
	default IQueryableAttribute getParent() {
		return null;
	}

	/** The query model field name this attribute sorts by, or null where it can't be sorted. */
	default String getSortIdentifier() {
		return getIdentifier();
	}

	Object hasNullValue();

	default boolean isArchived() {
		return false;
	}

	/** The attributes under this one, such as the fields of a structured value; none by default. */
	default java.util.List<IQueryableAttribute> getChildAttributes() {
		return java.util.Collections.emptyList();
	}

	/** The variables that values of this attribute may name. */
	default java.util.List<com.ibm.team.workitem.common.expression.variables.IAttributeVariable<?>> getVariables() {
		return java.util.Collections.emptyList();
	}

	/** The operators that compare this attribute. */
	default java.util.List<com.ibm.team.workitem.common.model.AttributeOperation> getOperators() {
		return java.util.Collections.emptyList();
	}

}