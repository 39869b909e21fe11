/*
 * Adds custom attributes that a work item lacks but its type defines, and fills in enumeration
 * attributes whose value is null, using each attribute's default. Any change also triggers
 * recalculation of every built-in and custom attribute that has a calculated value. The first
 * change turns a non-working-copy item into a working copy that keeps the original state id,
 * modifier and modification date. If anything fails during this, the caller gets the work item
 * back unchanged.
 */
package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class WorkItemFauxSynchronizer {
	private final IAuditableCommon fAuditableCommon;
	private final IWorkItemServer fWorkItemServer;
	
	/**
	 * Both collaborators are required, and a null argument throws IllegalArgumentException.
	 */
	public WorkItemFauxSynchronizer(IAuditableCommon auditableCommon, IWorkItemServer workItemServer) {
		if (auditableCommon == null || workItemServer == null)
			throw new IllegalArgumentException();
		fAuditableCommon = auditableCommon;
		fWorkItemServer = workItemServer;
	}
	
	private IAuditableCommon getAuditableServer() {
		return fAuditableCommon;
	}
	
	private IWorkItemServer getWorkItemServer() {
		return fWorkItemServer;
	}
	
	/**
	 * The type is looked up by the work item's project area and type id, not read from the item
	 * itself.
	 */
	private IWorkItemType getWorkItemType(IWorkItem workItem) throws TeamRepositoryException {
		return fWorkItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
	}
	
	/**
	 * Add the missing fields to the given work item based on its type and initializes them.
	 * 
	 * @param workItem The work item to augment.
	 * @return The work item with augmented fields or the original if there was a problem.
	 */
	public IWorkItem addAndInitializeMissingAttributes(IWorkItem workItem) {
		// Repository errors and IllegalStateException are swallowed here, so callers always get a
		// work item back and never need to handle these failures.
		try {
			return doAddAndInitializeMissingAttributes(workItem);
		} catch (TeamRepositoryException e) {
		} catch (IllegalStateException e) {
		}
		return workItem;
	}
	
	private IWorkItem doAddAndInitializeMissingAttributes(IWorkItem workItem) throws TeamRepositoryException {
		IAuditableCommon auditableCommon = getAuditableServer();
		IWorkItemType itemType = getWorkItemType(workItem);
		
		boolean modified = false;
		List<IAttributeHandle> customAttributes = itemType.getCustomAttributes();
		for (IAttributeHandle customAttributeHandle : customAttributes) {
			IAttribute customAttribute = (IAttribute)auditableCommon.resolveAuditable(customAttributeHandle, IAttribute.SMALL_PROFILE, null);
			boolean isMissingAttribute = !workItem.hasAttribute(customAttribute);
			// An enumeration attribute that exists but holds null counts as missing, so it gets
			// its default value even though it is already present.
			if (isMissingAttribute || (AttributeTypes.isEnumerationAttributeType(customAttribute.getAttributeType()) && (workItem.getValue(customAttribute) == null))) {
				modified = true;
				// The conversion runs at most once per call, because after it the item is a
				// working copy and later attributes modify that same copy.
				if (!workItem.isWorkingCopy())
					workItem = convertToWorkingCopy(workItem);
				
				if (isMissingAttribute)
					workItem.addCustomAttribute(customAttribute);
				
				// The default is computed against the partly updated work item, so it can depend
				// on values that earlier iterations already set.
				workItem.setValue(customAttribute, customAttribute.getDefaultValue(auditableCommon, workItem, null));
			}
		}
		
		// Run through all the custom and built-in attributes to check for the ones which have calculated values
		if (modified) {
			List<IAttributeHandle> attributeHandles = new ArrayList<IAttributeHandle>();
			// Built-in attributes are listed first, so calculated custom attributes are computed
			// after any calculated built-in ones.
			attributeHandles.addAll(getWorkItemServer().findBuiltInAttributes(itemType.getProjectArea(), null));
			attributeHandles.addAll(customAttributes);
			for (IAttributeHandle attributeHandle : attributeHandles) {
				IAttribute attribute = (IAttribute)auditableCommon.resolveAuditable(attributeHandle, IAttribute.SMALL_PROFILE, null);
				if (attribute.hasCalculatedValue(auditableCommon, null)) {
					Object value = attribute.getValue(auditableCommon, workItem, null);
					workItem.setValue(attribute, value);
				}
			}
		}

		return workItem;
	}
	
	/**
	 * The state id, modifier and modification date are read before getWorkingCopy and written back
	 * onto the copy, so the item still looks like the same stored state.
	 */
	private IWorkItem convertToWorkingCopy(IWorkItem workItem) {
		IContributorHandle modifiedBy = workItem.getModifiedBy();
		Timestamp modified = getModifiedDate(workItem);
		UUID stateId = workItem.getStateId();
		workItem = (IWorkItem)workItem.getWorkingCopy();
		// Now restore some useful pieces
		((WorkItem)workItem).setStateId(stateId);
		// Keep the original modification date and modifier on the working copy
		if (modified != null)
			((WorkItem)workItem).setModified(modified);
		if (modifiedBy != null)
			((WorkItem)workItem).setModifiedBy(modifiedBy);
		return workItem;
	}
	
	/**
	 * Returns a new Timestamp with the same millisecond value, or null when there is no work item
	 * or no modification date.
	 */
	private Timestamp getModifiedDate(IWorkItem workItem) {
		if (workItem != null && workItem.modified() != null)
			return new Timestamp(workItem.modified().getTime());
		return null;
	}

}
