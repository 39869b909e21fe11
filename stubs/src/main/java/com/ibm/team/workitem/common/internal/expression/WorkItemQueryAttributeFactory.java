// Stand-in for the host platform's work item query model: the queryable attributes of work items: the project area's work item attributes, the link attributes and the query model's own; null for any other identifier.
package com.ibm.team.workitem.common.internal.expression;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;

public class WorkItemQueryAttributeFactory implements IQueryableAttributeFactory {

	/** Child attributes of the approval descriptors attribute. */
	public static final String APPROVAL_DESC_TYPE_IDENTIFIER_PROPERTY = "typeIdentifier"; //$NON-NLS-1$
	public static final String APPROVAL_DESC_CUMULATIVE_STATE_IDENTIFIER_PROPERTY = "cumulativeStateIdentifier"; //$NON-NLS-1$

	/** The work item attributes of the project area (built-in and custom), each in its queryable form, and the link attributes. */
	public List<IQueryableAttribute> findAllAttributes(IProjectAreaHandle projectArea, IAuditableCommon auditableCommon, IProgressMonitor monitor) {
		com.ibm.team.workitem.common.IWorkItemCommon workItemCommon = auditableCommon == null || projectArea == null ? null : auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class);
		if (workItemCommon == null)
			return Collections.emptyList();
		List<IQueryableAttribute> result = new java.util.ArrayList<IQueryableAttribute>();
		try {
			for (com.ibm.team.workitem.common.model.IAttribute attribute : workItemCommon.findAttributes(projectArea, monitor))
				result.add(new QueryableWorkItemAttribute(attribute));
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		// the work item's end of each registered link type whose other end refers to work items (a symmetric type's one end once)
		for (com.ibm.team.links.common.registry.ILinkType linkType : com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.allEntries()) {
			com.ibm.team.links.common.registry.IEndPointDescriptor source = linkType.getSourceEndPointDescriptor();
			com.ibm.team.links.common.registry.IEndPointDescriptor target = linkType.getTargetEndPointDescriptor();
			if (source.getReferencedItemType() == IWorkItem.ITEM_TYPE)
				result.add(new QueryableLinkAttribute(target));
			if (!com.ibm.team.workitem.common.model.WorkItemLinkTypes.isSymmetric(linkType) && target.getReferencedItemType() == IWorkItem.ITEM_TYPE)
				result.add(new QueryableLinkAttribute(source));
		}
		return result;
	}

	public IQueryableAttribute findAttribute(IProjectAreaHandle projectArea, String attributeIdentifier, IAuditableCommon auditableCommon,
			IProgressMonitor monitor) {
		// a work item attribute of the project area is queried as that attribute
		com.ibm.team.workitem.common.IWorkItemCommon workItemCommon = auditableCommon == null || projectArea == null ? null : auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class);
		com.ibm.team.workitem.common.model.IAttribute attribute = workItemCommon == null ? null : workItemCommon.findAttribute(projectArea, attributeIdentifier, monitor);
		if (attribute != null)
			return new QueryableWorkItemAttribute(attribute);
		// the links of one end of a link type: "link:<link type id>:t" (target end) or ":s" (source end)
		String[] link = attributeIdentifier.split(":"); //$NON-NLS-1$
		com.ibm.team.links.common.registry.ILinkType linkType = link.length == 3 && "link".equals(link[0]) ? com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.getLinkType(link[1]) : null; //$NON-NLS-1$
		if (linkType != null)
			return new QueryableLinkAttribute("t".equals(link[2]) ? linkType.getTargetEndPointDescriptor() : linkType.getSourceEndPointDescriptor()); //$NON-NLS-1$
		// the approvals, whose child attributes are the fields of an approval descriptor (typeIdentifier, cumulativeStateIdentifier)
		if (IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY.equals(attributeIdentifier))
			return new QueryableAttribute(new QueryableAttributeDescriptor(attributeIdentifier, attributeIdentifier, null)) {
				@Override
				protected Class<?> getValueInterface() {
					return com.ibm.team.workitem.common.model.IApprovalDescriptor.class;
				}
			};
		// the query model's own attributes (the full text, a string, the state group) and the built-in ones where no project area's are at hand
		boolean builtIn = java.util.Arrays.asList("all", "stateGroup2").contains(attributeIdentifier); //$NON-NLS-1$ //$NON-NLS-2$
		for (com.ibm.team.workitem.common.model.AttributeDescriptor descriptor : com.ibm.team.workitem.common.model.AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS)
			builtIn |= descriptor.getIdentifier().equals(attributeIdentifier);
		return builtIn ? new QueryableAttribute(new QueryableAttributeDescriptor(attributeIdentifier, attributeIdentifier, "all".equals(attributeIdentifier) ? "string" : null)) : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ItemProfile<? extends IAuditable> computeProfile(List<IQueryableAttribute> attributes) {
		return ItemProfile.<IWorkItem> createFullProfile(IWorkItem.ITEM_TYPE);
	}

	public List<String> getDefaultAttributeSet(AttributeSet set) {
		return Collections.emptyList();
	}
}
