// Stand-in for the host platform's AttributeType: one work item attribute type, by its identifier, with its null and default values.
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.IAuditableCommon;

public abstract class AttributeType {

	/** The value that stands for "none": the unassigned contributor for a contributor, the unspecified duration (-1, as a cleared estimate is stored) for a duration, else null. */
	public Object getNullValue(IAuditableCommon arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		if ("contributor".equals(getIdentifier())) //$NON-NLS-1$
			return com.ibm.team.repository.common.IContributor.ITEM_TYPE.createItemHandle(com.ibm.team.workitem.common.internal.model.DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		if ("duration".equals(getIdentifier())) // a new work item has it (a duration cannot be null) //$NON-NLS-1$
			return Long.valueOf(Duration.UNSPECIFIED.longValue());
		return null;
	}

	/** The type of this identifier; the stand-in keeps no per-type behaviour beyond the identifier. */
	static AttributeType forIdentifier(final String id) {
		return new AttributeType() {
			@Override
			public String getIdentifier() {
				return id;
			}
		};
	}

	public abstract String getIdentifier();

	/** The full text kind for attributes of this type: text types are indexed as text, others not at all. */
	public String getDefaultFullTextKind() {
		String id = getIdentifier();
		return AttributeTypes.STRING_TYPES.contains(id) || AttributeTypes.HTML_TYPES.contains(id) ? "text" : "none"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Object getDefaultValue(IAuditableCommon auditableCommon, IWorkItem workItem, IAttributeHandle attribute, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if ("type".equals(getIdentifier()) && workItem == null && attribute != null) //$NON-NLS-1$
			return getDefaultWorkItemType(auditableCommon, attribute, monitor);
		return getNullValue(auditableCommon, monitor);
	}

	/** The default work item type of the attribute's project area: its first work item type, or null where it has none. */
	private static String getDefaultWorkItemType(IAuditableCommon auditableCommon, IAttributeHandle attribute, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		IAttribute resolved = auditableCommon.resolveAuditable(attribute, IAttribute.FULL_PROFILE, monitor);
		java.util.List<IWorkItemType> types = auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class).findWorkItemTypes(resolved.getProjectArea(), monitor);
		return types == null || types.isEmpty() ? null : types.get(0).getIdentifier();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AttributeType && getIdentifier().equals(((AttributeType) obj).getIdentifier());
	}

	@Override
	public int hashCode() {
		return getIdentifier().hashCode();
	}

	/** The ids of the variables that values of this type may be compared with: the current user for a contributor and a list of contributors, none for the others. */
	public java.util.List<String> getVariables() {
		return "contributor".equals(AttributeTypes.getContainedType(getIdentifier())) ? java.util.Collections.singletonList(com.ibm.team.workitem.common.expression.variables.CurrentUserVariable.ID) : java.util.Collections.<String> emptyList();
	}

	/** The string form of a value of this type: an item's id, an identifier's string, else the value's text. */
	public String toString(Object value) {
		if (value instanceof com.ibm.team.repository.common.IItemHandle)
			return ((com.ibm.team.repository.common.IItemHandle) value).getItemId().getUuidValue();
		if (value instanceof Identifier<?>)
			return ((Identifier<?>) value).getStringIdentifier();
		return String.valueOf(value);
	}

	/** The value that the string stands for in this type: an enumeration's literal identifier, else the stand-in keeps the string. */
	public Object valueOf(String value, org.eclipse.core.runtime.IProgressMonitor monitor) {
		if (value != null && AttributeTypes.isEnumerationAttributeType(getIdentifier()))
			return Identifier.create(ILiteral.class, value);
		return value;
	}
}
