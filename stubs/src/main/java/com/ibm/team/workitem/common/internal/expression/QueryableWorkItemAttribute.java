// Stand-in for the host platform's QueryableWorkItemAttribute: the queryable attribute of a work item attribute item.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.model.IAttribute;

public class QueryableWorkItemAttribute extends QueryableAttribute {

	private final IAttribute fAttribute;

	/** The queryable form of the work item attribute: its id, type and name. */
	public QueryableWorkItemAttribute(IAttribute attribute) {
		super(attribute.getIdentifier(), attribute.getAttributeType(), attribute.getDisplayName());
		fAttribute = attribute;
	}

	public IAttribute getAttribute() {
		return fAttribute;
	}

	/** The work item's value of the attribute. */
	@Override
	public Object getValue(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, Object monitor) {
		return workItem.getValue(fAttribute);
	}

	/** The value that stands for "unset" in the attribute's type (the unassigned contributor for a contributor). */
	@Override
	public Object getNullValue() {
		try {
			return com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType(getAttributeType()).getNullValue(null, null);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the attribute holds dates in the past (creation, modification, resolution dates). */
	public static boolean isPastDateAttribute(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
		String id = attribute.getIdentifier();
		return "creationDate".equals(id) || "modified".equals(id) || "resolutionDate".equals(id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A custom attribute's values are kept in the work item's key/value extensions. */
	@Override
	public boolean isStateExtension() {
		return !fAttribute.isBuiltIn();
	}
}
