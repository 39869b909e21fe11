// Stand-in for the host platform's work item attribute item: a built-in or custom attribute of a project
// area (identifier, type, display name), whose value it reads from and writes to a work item.
package com.ibm.team.workitem.common.internal.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

public class AttributeImpl extends Attribute implements IAttribute {

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private java.util.Date fModified;
	private String fIdentifier;
	private String fAttributeType;
	private String fDisplayName;
	private String fFullTextKind = FULL_TEXT_KIND_DEFAULT;
	private IProjectAreaHandle fProjectArea;
	private boolean fBuiltIn;
	private boolean fInternal;
	private boolean fReadOnly;
	private ArrayList<IAttributeHandle> fDependencies = new ArrayList<IAttributeHandle>();

	public AttributeImpl() {
	}

	public AttributeImpl(IProjectAreaHandle projectArea, String identifier, String attributeType, String displayName, boolean builtIn) {
		fProjectArea = projectArea;
		fIdentifier = identifier;
		fAttributeType = attributeType;
		fDisplayName = displayName;
		fBuiltIn = builtIn;
	}

	public IItemType getItemType() {
		return ITEM_TYPE;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public java.util.Date modified() {
		return fModified;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	@Override
	public Object setIdentifier(String identifier) {
		fIdentifier = identifier;
		return null;
	}

	public String getAttributeType() {
		return fAttributeType;
	}

	@Override
	public Object setAttributeType(String attributeType) {
		fAttributeType = attributeType;
		return null;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public void setDisplayName(String displayName) {
		fDisplayName = displayName;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	@Override
	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	@Override
	public void setItemId(UUID itemId) {
		fItemId = itemId;
	}

	public boolean isBuiltIn() {
		return fBuiltIn;
	}

	@Override
	public Object setBuiltIn(boolean builtIn) {
		fBuiltIn = builtIn;
		return null;
	}

	public boolean isInternal() {
		return fInternal;
	}

	public void setInternal(boolean internal) {
		fInternal = internal;
	}

	@Override
	public Object setInternal(Object internal) {
		fInternal = Boolean.TRUE.equals(internal);
		return null;
	}

	public boolean isReadOnly() {
		return fReadOnly;
	}

	@Override
	public Object setReadOnly(Object readOnly) {
		fReadOnly = Boolean.TRUE.equals(readOnly);
		return null;
	}

	public Object getFullTextKind() {
		return fFullTextKind;
	}

	@Override
	public void setFullTextKind(String fullTextKind) {
		fFullTextKind = fullTextKind;
	}

	/** The work item's value of this attribute. */
	public Object getValue(IAuditableCommon auditableCommon, IWorkItem workItem, Object monitor) {
		return workItem.getValue(this);
	}

	/** No attribute configures a default value here: the default value of its type. */
	public Object getDefaultValue(IAuditableCommon auditableCommon, IWorkItem workItem, Object monitor) {
		try {
			return com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType(getAttributeType()).getDefaultValue(auditableCommon, workItem, this, null);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The values that the attribute offers, archived ones left out. */
	public Object[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, Object monitor) {
		return getValueSet(auditableCommon, false);
	}

	@Override
	public Object[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, boolean includeArchived, IProgressMonitor monitor) {
		return getValueSet(auditableCommon, includeArchived);
	}

	/**
	 * An enumeration attribute (or a list of one) offers the identifiers of its enumeration's literals, a category attribute the project
	 * area's categories, a contributor attribute the contributors, a deliverable attribute the project area's
	 * deliverables, a type attribute the identifiers of the project area's work item types, a tags attribute the tags of its work items, an iteration (interval)
	 * attribute the iterations of the project area's development lines; archived ones only where asked. A list of items offers the values of its item type
	 * (a category list the categories, ...). No other attribute configures a value set here.
	 */
	private Object[] getValueSet(IAuditableCommon auditableCommon, boolean includeArchived) {
		try {
			List<Object> values = new ArrayList<Object>();
			String type = com.ibm.team.workitem.common.model.AttributeTypes.getContainedType(getAttributeType());
			com.ibm.team.workitem.common.internal.WorkItemCommon workItemCommon = (com.ibm.team.workitem.common.internal.WorkItemCommon) auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class);
			if (com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationAttributeType(getAttributeType()) || com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationListAttributeType(getAttributeType())) {
				com.ibm.team.workitem.common.model.IEnumeration<?> enumeration = workItemCommon.internalResolveEnumeration(getProjectArea(), getAttributeType(), null);
				for (Object literal : enumeration == null ? new ArrayList<Object>() : enumeration.getEnumerationLiterals(includeArchived))
					values.add(((com.ibm.team.workitem.common.model.ILiteral) literal).getIdentifier2());
			} else if ("category".equals(type)) { //$NON-NLS-1$
				for (com.ibm.team.workitem.common.model.ICategory category : workItemCommon.findCategories(getProjectArea(), null, null))
					if (includeArchived || !category.isArchived())
						values.add(category);
			} else if ("contributor".equals(type)) { //$NON-NLS-1$
				for (Object contributor : auditableCommon.findAuditables(com.ibm.team.workitem.common.model.ItemProfile.CONTRIBUTOR_DEFAULT, null))
					if (includeArchived || !((com.ibm.team.repository.common.IContributor) contributor).isArchived())
						values.add(contributor);
			} else if ("deliverable".equals(type)) //$NON-NLS-1$
				values.addAll(workItemCommon.findDeliverablesByProjectArea(getProjectArea(), includeArchived, null, null));
			else if ("type".equals(getAttributeType())) //$NON-NLS-1$
				values.addAll(java.util.Arrays.asList(com.ibm.team.workitem.common.internal.model.TypeAttributeType.findWorkItemTypes(auditableCommon, getProjectArea(), null)));
			else if ("tags".equals(getAttributeType())) // the tags that the work items carry, each once //$NON-NLS-1$
				values.addAll(new java.util.LinkedHashSet<String>(java.util.Arrays.asList(workItemCommon.getService(com.ibm.team.workitem.common.internal.IWorkItemRepositoryService.class).fetchAllTags(this))));
			else if ("interval".equals(type)) //$NON-NLS-1$
				values.addAll(com.ibm.team.workitem.common.internal.util.IterationsHelper.findAllIterations(auditableCommon, getProjectArea(), com.ibm.team.workitem.common.model.ItemProfile.ITERATION_DEFAULT, includeArchived, null));
			return values.toArray();
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public Object hasValueSet(IAuditableCommon auditableCommon, IProgressMonitor monitor) {
		return Boolean.FALSE;
	}

	public boolean hasCalculatedValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) {
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List getDependencies() {
		return fDependencies;
	}

	public boolean hasFullState() {
		return true;
	}

	public UUID getContextId() {
		return null;
	}

	public void protect() {
	}

	public boolean isWorkingCopy() {
		return true;
	}

	public com.ibm.team.repository.common.IItemHandle getItemHandle() {
		return ITEM_TYPE.createItemHandle(fItemId, fStateId);
	}

	public boolean sameStateId(com.ibm.team.repository.common.IAuditable other) {
		return other != null && fItemId.equals(other.getItemId()) && java.util.Objects.equals(fStateId, other.getStateId());
	}

	/** A copy of this state to change (same ids). */
	public Object getWorkingCopy() {
		return com.ibm.team.repository.service.host.ItemStore.copy(this);
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isPropertySet(String property) {
		return true;
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public Object getOrigin() {
		return null;
	}

	@Override
	public String toString() {
		return fIdentifier;
	}
}
