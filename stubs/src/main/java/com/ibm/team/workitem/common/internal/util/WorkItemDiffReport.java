// Stand-in for the host platform's WorkItemDiffReport: the attributes and links that differ between two states of a work item.
package com.ibm.team.workitem.common.internal.util;

public class WorkItemDiffReport {

	private final java.util.Set<String> fAffectedAttributes = new java.util.HashSet<String>();

	/** Compares the values of the project area's attributes in the two states of a work item. */
	public WorkItemDiffReport(com.ibm.team.workitem.common.model.IWorkItem before, com.ibm.team.workitem.common.model.IWorkItem after, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.workitem.common.model.IAttribute attribute : workItemCommon.findAttributes(after.getProjectArea(), null)) {
			Object a = before.hasAttribute(attribute) ? comparable(before.getValue(attribute)) : null;
			Object b = after.hasAttribute(attribute) ? comparable(after.getValue(attribute)) : null;
			if (!java.util.Objects.equals(a, b))
				fAffectedAttributes.add(attribute.getIdentifier());
		}
		if (!approvals(before).equals(approvals(after))) // the approvals are no attribute value: their descriptors and approvals are compared
			fAffectedAttributes.add(com.ibm.team.workitem.common.model.IWorkItem.APPROVALS_PROPERTY);
	}

	/** Each approval descriptor (number, type, name, due date, combined state) and approval (descriptor number, approver, state) of the work item, as text. */
	private static java.util.List<String> approvals(com.ibm.team.workitem.common.model.IWorkItem workItem) {
		java.util.List<String> result = new java.util.ArrayList<String>();
		for (com.ibm.team.workitem.common.model.IApprovalDescriptor descriptor : workItem.getApprovals().getDescriptors())
			result.add(((com.ibm.team.workitem.common.internal.model.ApprovalDescriptor) descriptor).getId() + " " + descriptor.getTypeIdentifier() + " " + descriptor.getName() + " " + descriptor.getDueDate() + " " + descriptor.getCumulativeStateIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (com.ibm.team.workitem.common.model.IApproval approval : workItem.getApprovals().getContents())
			result.add(((com.ibm.team.workitem.common.internal.model.ApprovalDescriptor) approval.getDescriptor()).getId() + " " + approval.getApprover().getItemId() + " " + approval.getStateIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}

	/** A value that equals another state's value of the same content: comments and subscribers as the lists they hold. */
	private static Object comparable(Object value) {
		if (value instanceof com.ibm.team.workitem.common.model.IComments)
			return java.util.Arrays.asList(((com.ibm.team.workitem.common.model.IComments) value).getContents());
		if (value instanceof com.ibm.team.workitem.common.model.ISubscriptions)
			return java.util.Arrays.asList(((com.ibm.team.workitem.common.model.ISubscriptions) value).getContents());
		return value;
	}

	/** The identifiers of the attributes whose values differ. */
	public java.util.Set<String> getAffectedAttributes() {
		return fAffectedAttributes;
	}

	public java.util.Set<String> getAffectedSyntheticAttributes() {
		return new java.util.HashSet<String>();
	}

	/** Whether the two reference sets differ in their link types or in the references of a type. */
	public static boolean linksUpdated(com.ibm.team.workitem.common.model.IWorkItemReferences before, com.ibm.team.workitem.common.model.IWorkItemReferences after) {
		if (before == null || after == null)
			return before != after;
		if (!new java.util.HashSet<Object>(before.getTypes()).equals(new java.util.HashSet<Object>(after.getTypes())))
			return true;
		for (com.ibm.team.links.common.registry.IEndPointDescriptor type : after.getTypes())
			if (before.getReferences(type).size() != after.getReferences(type).size())
				return true;
		return false;
	}
}
