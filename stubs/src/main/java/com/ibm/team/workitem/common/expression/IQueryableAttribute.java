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

	/**
	 * The operators that compare this attribute, by its type as the query readers take them: is and is not for all,
	 * the text comparisons for text, the bounds for numbers and times, containing for item lists, in category for a category.
	 */
	default java.util.List<com.ibm.team.workitem.common.model.AttributeOperation> getOperators() {
		String type = getAttributeType();
		java.util.List<com.ibm.team.workitem.common.model.AttributeOperation> operators = new java.util.ArrayList<com.ibm.team.workitem.common.model.AttributeOperation>(java.util.Arrays.asList(com.ibm.team.workitem.common.model.AttributeOperation.EQUALS, com.ibm.team.workitem.common.model.AttributeOperation.NOT_EQUALS));
		if (com.ibm.team.workitem.common.model.AttributeTypes.STRING_TYPES.contains(type) || com.ibm.team.workitem.common.model.AttributeTypes.HTML_TYPES.contains(type))
			operators.addAll(java.util.Arrays.asList(com.ibm.team.workitem.common.model.AttributeOperation.CONTAINS, com.ibm.team.workitem.common.model.AttributeOperation.NOT_CONTAINS,
					com.ibm.team.workitem.common.model.AttributeOperation.STARTS_WITH, com.ibm.team.workitem.common.model.AttributeOperation.ENDS_WITH));
		else if (com.ibm.team.workitem.common.model.AttributeTypes.NUMBER_TYPES.contains(type))
			operators.addAll(java.util.Arrays.asList(com.ibm.team.workitem.common.model.AttributeOperation.GREATER_OR_EQUALS, com.ibm.team.workitem.common.model.AttributeOperation.SMALLER_OR_EQUALS));
		else if ("timestamp".equals(type)) //$NON-NLS-1$
			operators.addAll(java.util.Arrays.asList(com.ibm.team.workitem.common.model.AttributeOperation.BEFORE, com.ibm.team.workitem.common.model.AttributeOperation.AFTER));
		else if (com.ibm.team.workitem.common.model.AttributeTypes.isItemListAttributeType(type))
			operators.add(com.ibm.team.workitem.common.model.AttributeOperation.CONTAINING);
		else if ("category".equals(type)) //$NON-NLS-1$
			operators.add(com.ibm.team.workitem.common.model.AttributeOperation.IN_CATEGORY);
		return operators;
	}

}