/*
 * Rejects a work item save when any read-only attribute's value differs between the stored and the
 * incoming version. The operation-level handleNotifySave returns OK during migration or import and
 * otherwise defers to the superclass. The per-item handleNotifySave unpacks the old and new states
 * and passes them to notifySave. notifySave gathers built-in and custom attribute handles,
 * resolves them, keeps those that pass hasToCheckAttribute and hasValueChangedForAttribute, and
 * reports every attribute that changed in one ERROR status.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.util.AttributesAdvisorHelper;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemMigrationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReadOnlyDefinedAttributesChecker extends WorkItemSaveParticipant {

	private final IWorkItemServer fWorkItemServer;
	private final IAuditableServer fAuditableServer;
	
	/**
	 * Identifiers skipped even when read-only, because the save itself updates them; for example,
	 * ResolutionUpdater sets the resolver and the resolution date.
	 */
	private static final List<String> fgIgnoredAttributes = Arrays.asList(new String[] { IWorkItem.ID_PROPERTY, IWorkItem.MODIFIED_BY_PROPERTY, IWorkItem.MODIFIED_PROPERTY, IWorkItem.STATE_PROPERTY, IWorkItem.RESOLVER_PROPERTY, IWorkItem.RESOLUTION_DATE_PROPERTY });
	
	public ReadOnlyDefinedAttributesChecker(IWorkItemServer workItemServer, IAuditableServer auditableServer) {
		fWorkItemServer= workItemServer;
		fAuditableServer= auditableServer;
	}

	@Override
	public List<IStatus> handleNotifySave(ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {
		// Skip if we are migrating or importing
		if (WorkItemMigrationHandler.isMigrating() || saveOperationParameter.isImport()) {
			// A single OK status lets migration or import write read-only values with no
			// per-attribute comparison.
			return Arrays.asList(new IStatus[] { Status.OK_STATUS });
		}
		return super.handleNotifySave(saveOperationParameter);
	}
	
	public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		IWorkItem oldWorkItem= (IWorkItem) saveParameter.getOldState();
		IWorkItem newWorkItem= (IWorkItem) saveParameter.getNewState();
		return notifySave(oldWorkItem, newWorkItem, saveParameter);
	}
    
    public IStatus notifySave(IWorkItem oldWorkItem, IWorkItem newWorkItem, ISaveParameter saveParameter) throws TeamRepositoryException {	
		// A newly created item has no earlier values, so nothing can count as modified; a missing
		// old state is handled the same way.
		if (saveParameter.isCreation() || oldWorkItem == null) {
			return Status.OK_STATUS;
		} 
		
		// Find our built-in attributes
		List<IAttributeHandle> attributeHandles= new ArrayList<IAttributeHandle>();
		// Built-in attributes are looked up through the new item's project area, so attributes
		// known only to the old version are not checked.
		attributeHandles.addAll(fWorkItemServer.findBuiltInAttributes(newWorkItem.getProjectArea(), null));
		
		// Add in custom attributes
		attributeHandles.addAll(newWorkItem.getCustomAttributes());
		
		// Collect the display names of all read-only attributes that have changed between old and new work item.
		List<String> readOnlyAttributesWithValuesModified= new ArrayList<String>();

		// Handles are resolved with a full profile, so read-only, internal, identifier and
		// display-name data are available to the checks below.
		List<IAttribute> attributes= fAuditableServer.resolveAuditables(
				attributeHandles,
				ItemProfile.createFullProfile(IAttribute.ITEM_TYPE),
				null);
		
		for (IAttribute iAttribute : attributes) {
			if (hasToCheckAttribute(oldWorkItem, newWorkItem, iAttribute)) {
				if (hasValueChangedForAttribute(oldWorkItem, newWorkItem, iAttribute)) {
					readOnlyAttributesWithValuesModified.add(iAttribute.getDisplayName());
				}
			}
		}

		IStatus status= null;
		if (readOnlyAttributesWithValuesModified.isEmpty()) {
			status = Status.OK_STATUS;
		} else {
			// One ERROR status names the item id and the list's toString, so two changed
			// attributes appear as "[Summary, Priority]".
			status= new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 
					NLS.bind(Messages.getClientString("ReadOnlyAttributesChecker.ATTRIBUTES_NOT_MODIFIABLE"), //$NON-NLS-1$
					Integer.valueOf(newWorkItem.getId()), new Object[]{readOnlyAttributesWithValuesModified.toString()})); 
		}
		
		return status;
	}

	/**
	 * An attribute is checked only if it is read-only, not internal, not in the ignore list, and
	 * present on both versions; an attribute missing from either version is skipped rather than
	 * reported.
	 */
	protected final boolean hasToCheckAttribute(IWorkItem oldWorkItem, IWorkItem newWorkItem, IAttribute iAttribute) throws TeamRepositoryException {
		if (!iAttribute.isReadOnly() || iAttribute.isInternal()) {
			return false;
		}
		
		if (fgIgnoredAttributes.contains(iAttribute.getIdentifier())) {
			return false;
		}
		
		// ignore item if it does not contain attribute
		if (!oldWorkItem.hasAttribute(iAttribute) || !newWorkItem.hasAttribute(iAttribute)) {
			return false;
		}
		return true;
	}

	protected final boolean hasValueChangedForAttribute(IWorkItem oldWorkItem, IWorkItem newWorkItem, IAttribute iAttribute) throws TeamRepositoryException {
		Object oldValue= null;
		Object newValue= null;
		
		// Only a change in the comment count is flagged: going from 3 to 4 comments is reported,
		// but edited text with the same count is not.
		if (IWorkItem.COMMENTS_PROPERTY.equals(iAttribute.getIdentifier())) {
			// Compare the number of comments instead of the comments themselves
			oldValue= oldWorkItem.getComments().getContents().length;
			newValue= newWorkItem.getComments().getContents().length;
		} else {
			oldValue= oldWorkItem.getValue(iAttribute);
			newValue= newWorkItem.getValue(iAttribute);
		}

		return !AttributesAdvisorHelper.equals(newValue, oldValue);
	}
}
