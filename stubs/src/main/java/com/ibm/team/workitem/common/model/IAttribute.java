// Stand-in for the host platform's work item model: a work item attribute.
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.IAuditableCommon;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A work item attribute, known by identifier and type id, whose value set, default value and value
 * are asked of a work item; getNullValue is taken from the attribute type found for its type id.
 */
public interface IAttribute extends com.ibm.team.repository.common.IAuditable, IAttributeHandle {
	String getIdentifier();
	String getAttributeType();

	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.ItemProxy.type(com.ibm.team.workitem.common.internal.model.impl.AttributeImpl.class, "Attribute", "com.ibm.team.workitem"), IAttributeHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	boolean isInternal();

	boolean isBuiltIn();

	com.ibm.team.repository.common.UUID getItemId();

	ItemProfile<IAttribute> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	boolean isReadOnly();

	Object[] getValueSet(IAuditableCommon arg0, IWorkItem arg1, Object arg2);

	Object getDefaultValue(IAuditableCommon arg0, IWorkItem arg1, Object arg2);

	Object getValue(IAuditableCommon arg0, IWorkItem arg1, Object arg2);

	java.util.List<IAttributeHandle> getDependencies();

	boolean hasCalculatedValue(IAuditableCommon arg0, IProgressMonitor arg1);

	ItemProfile<IAttribute> SMALL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	String getDisplayName();

	/** The null value of the attribute's type. */
	default Object getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return AttributeTypes.getAttributeType(getAttributeType()).getNullValue(auditableCommon, monitor);
	}

	String FULL_TEXT_KIND_DEFAULT = "_default"; //$NON-NLS-1$

	void setDisplayName(String displayName);

	void setInternal(boolean internal);

	String IDENTIFIER_PROPERTY = "identifier"; //$NON-NLS-1$

	String TYPE_PROPERTY = "attributeType"; //$NON-NLS-1$

	String DISPLAY_NAME_PROPERTY = "displayName"; //$NON-NLS-1$

	String DEPENDENCIES_PROPERTY = "dependencies"; //$NON-NLS-1$

	String INTERNAL_PROPERTY = "internal"; //$NON-NLS-1$

	Object getFullTextKind();

	Object hasValueSet(IAuditableCommon arg0, IProgressMonitor arg1);

	ItemProfile<IAttribute> DEFAULT_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	/** The values the attribute may take for the work item, archived ones too where includeArchived is true. */
	default Object[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, boolean includeArchived, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getValueSet(auditableCommon, workItem, (Object) monitor);
	}
}
