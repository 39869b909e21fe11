// Stand-in for the host platform's QueryableLinkAttribute: a queryable attribute that stands for the links of one end point of a link type.
package com.ibm.team.workitem.common.internal.expression;

public class QueryableLinkAttribute implements com.ibm.team.workitem.common.expression.IQueryableAttribute {

	private final com.ibm.team.links.common.registry.IEndPointDescriptor fEndPoint;

	public QueryableLinkAttribute(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
		fEndPoint = endPoint;
	}

	public com.ibm.team.links.common.registry.IEndPointDescriptor getEndPointDescriptor() {
		return fEndPoint;
	}

	/**
	 * The attribute of the linked item that the link attribute compares: a linked work item's id, which ASTTransformer reads on
	 * the item at the end it builds the condition for (so a symmetric link type's condition takes either end), else the
	 * referenced item (or the URI) of this end's reference of the link.
	 */
	public com.ibm.team.workitem.common.expression.IQueryableAttribute getReferenceQueryableAttribute() {
		if (fEndPoint.getReferencedItemType() == com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE)
			return new QueryableReferenceAttribute("itemId") { //$NON-NLS-1$
			};
		final QueryableReferenceAttribute reference = new QueryableReferenceAttribute(fEndPoint.isTarget() ? "targetRef" : "sourceRef") { //$NON-NLS-1$ //$NON-NLS-2$
		};
		return new QueryableReferenceAttribute(fEndPoint.isItemReference() ? "referencedItem" : "uri") { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public com.ibm.team.workitem.common.expression.IQueryableAttribute getParent() {
				return reference;
			}
		};
	}

	public String getIdentifier() {
		return createIdentifier(fEndPoint);
	}

	public com.ibm.team.workitem.common.expression.IQueryableAttribute getChildAttribute(String identifier) {
		return null;
	}

	public String getAttributeType() {
		return fEndPoint.isSingleValued() ? "item" : "itemList"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isSynthetic() {
		return true;
	}

	/** The stand-in reads no links of work items. */
	public Object getValue(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, Object monitor) {
		return null;
	}

	public Object getNullValue() {
		return null;
	}

	public String getDisplayName() {
		return fEndPoint.getDisplayName();
	}

	public boolean isStateExtension() {
		return false;
	}

	public Object hasNullValue() {
		return null;
	}

	/** The identifier under which queries name the links of this end point: "link:" with the link type id and the end. */
	public static String createIdentifier(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
		return "link:" + endPoint.getLinkType().getLinkTypeId() + (endPoint.isTarget() ? ":t" : ":s"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
