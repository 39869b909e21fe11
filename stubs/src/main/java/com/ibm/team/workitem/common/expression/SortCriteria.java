// Stand-in for the host platform's SortCriteria: one sort key of a query, an attribute and its direction.
package com.ibm.team.workitem.common.expression;

public class SortCriteria {

	private final String fAttributeIdentifier;
	private final boolean fAscending;

	/** The attribute given (of the item type it was found for, such as an iteration's); null where only its identifier is. */
	private IQueryableAttribute fAttribute;

	public SortCriteria(String attributeIdentifier, boolean ascending) {
		fAttributeIdentifier = attributeIdentifier;
		fAscending = ascending;
	}

	public String getAttributeIdentifier() {
		return fAttributeIdentifier;
	}

	public boolean isAscending() {
		return fAscending;
	}

	/** The attribute given, else the sort attribute found by its identifier among the work item attributes of the context's project area. */
	public IQueryableAttribute getAttribute(com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return fAttribute != null ? fAttribute : QueryableAttributes.getFactory(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE).findAttribute(context.getProjectArea(), fAttributeIdentifier, context.getAuditableCommon(), monitor);
	}

	public SortCriteria(IQueryableAttribute attribute, boolean ascending) {
		this(attribute.getIdentifier(), ascending);
		fAttribute = attribute;
	}
}
