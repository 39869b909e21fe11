// Stand-in for the host platform's work item query model: a comparison of one attribute with a value.
package com.ibm.team.workitem.common.expression;

import com.ibm.team.workitem.common.model.AttributeOperation;

public class AttributeExpression extends Expression {

	private final IQueryableAttribute fAttribute;
	private AttributeOperation fOperation;
	private final Object fValue;

	public AttributeExpression(IQueryableAttribute attribute, AttributeOperation operation, Object value) {
		fAttribute = attribute;
		fOperation = operation;
		fValue = value;
	}

	public IQueryableAttribute getAttribute() {
		return fAttribute;
	}

	public String getAttributeIdentifier() {
		return fAttribute.getIdentifier();
	}

	public AttributeOperation getOperation() {
		return fOperation;
	}

	public Object getValue() {
		return fValue;
	}

	@Override
	public void accept(ProgressExpressionVisitor visitor, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		visitor.visit(this, monitor);
	}

	/** The text of an expression element for display: a contributor, process area, deliverable, category or iteration by its name, a work item by its id and summary, another value as its string. */
	public static String toString(Object element) {
		if (element instanceof com.ibm.team.repository.common.IContributor)
			return ((com.ibm.team.repository.common.IContributor) element).getName();
		if (element instanceof com.ibm.team.process.common.IProcessArea)
			return ((com.ibm.team.process.common.IProcessArea) element).getName();
		if (element instanceof com.ibm.team.workitem.common.model.IDeliverable)
			return ((com.ibm.team.workitem.common.model.IDeliverable) element).getName();
		if (element instanceof com.ibm.team.workitem.common.model.ICategory)
			return ((com.ibm.team.workitem.common.model.ICategory) element).getName();
		if (element instanceof com.ibm.team.process.common.IIteration)
			return ((com.ibm.team.process.common.IIteration) element).getName();
		if (element instanceof com.ibm.team.workitem.common.model.IWorkItem)
			return com.ibm.team.workitem.common.text.WorkItemTextUtilities.getWorkItemText((com.ibm.team.workitem.common.model.IWorkItem) element);
		return String.valueOf(element);
	}

	public void setOperation(AttributeOperation operation) {
		fOperation = operation;
	}

	/** The attribute in the context (the stand-in's attribute is already resolved). */
	public IQueryableAttribute getAttribute(com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return fAttribute;
	}

	/** The value compared with, resolved in the context (a plain value resolves to itself, a status group to its states in the context's project area, a relative date to its time from now, the current user to the context's user). */
	public Object getResolvedValue(com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (getValue() instanceof com.ibm.team.workitem.common.expression.variables.RelativeDateVariable)
			return ((com.ibm.team.workitem.common.expression.variables.RelativeDateVariable) getValue()).getTime(System.currentTimeMillis());
		if (fOperation == AttributeOperation.IN_CATEGORY && context != null && context.getProjectArea() != null) { // in or under: the categories and their sub-categories
			java.util.List<Object> categories = new java.util.ArrayList<Object>();
			java.util.List<com.ibm.team.workitem.common.model.ICategory> all = context.getWorkItemCommon().findCategories(context.getProjectArea(), com.ibm.team.workitem.common.model.ICategory.FULL_PROFILE, monitor);
			for (Object value : getValue() instanceof java.util.Collection ? (java.util.Collection<?>) getValue() : java.util.Collections.singleton(getValue()))
				for (com.ibm.team.workitem.common.model.ICategory parent : all)
					if (value instanceof com.ibm.team.repository.common.IItemHandle && parent.sameItemId((com.ibm.team.repository.common.IItemHandle) value))
						for (com.ibm.team.workitem.common.model.ICategory category : all)
							if (category.getCategoryId().getInternalRepresentation().startsWith(parent.getCategoryId().getInternalRepresentation()))
								categories.add(category);
			return categories.isEmpty() ? getValue() : categories;
		}
		if (getValue() instanceof com.ibm.team.workitem.common.expression.variables.CurrentUserVariable && context != null)
			return ((com.ibm.team.workitem.common.expression.variables.CurrentUserVariable) getValue()).evaluate(context, monitor);
		if (getValue() instanceof com.ibm.team.workitem.common.expression.variables.StatusVariable && context != null && context.getProjectArea() != null)
			return ((com.ibm.team.workitem.common.expression.variables.StatusVariable) getValue()).evaluate(context, monitor);
		return getValue();
	}

	/** An expression whose value a subclass answers (getValue). */
	public AttributeExpression(IQueryableAttribute attribute, AttributeOperation operation) {
		this(attribute, operation, null);
	}

	/** The keys of an attribute expression's parts in its serialized (JSON) form. */
	public enum Identifiers {
		attributeId, operator, values, variables
	}
}
