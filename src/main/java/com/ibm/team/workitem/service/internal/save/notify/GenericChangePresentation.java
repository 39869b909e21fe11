/*
 * Detects and labels changes to single-valued attributes of any type. changed reads the old and
 * new values, treating an attribute the work item lacks as null, and applies the creation rules in
 * isChanged. getValue turns a value into text through the foundation server's label provider. Item
 * handles are compared by item id and other values by equals.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

public class GenericChangePresentation extends DefaultChangePresentation {

	/**
	 * One shared hint is passed with every label request from this class.
	 */
	private static final ServerLabelProviderContext HINT = new ServerLabelProviderContext(2);

	@Override
	protected boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException {
		Object newValue;
		if (Utils.hasAttribute(accessService, newWorkItem, attribute, null))
			newValue= Utils.getValue(accessService, newWorkItem, attribute, null);
		else
			newValue= null;
		Object oldValue;
		// On creation there is no earlier state, so the old value is forced to null even when an
		// old work item is passed.
		if (!isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null))
			oldValue= Utils.getValue(accessService, oldWorkItem, attribute, null);
		else
			oldValue= null;
		
		return isChanged(oldValue, newValue, isCreation);
	}
	
	@Override
	protected String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		if (workItem != null && Utils.hasAttribute(accessService, workItem, attribute, null)) {
			Object value= Utils.getValue(accessService, workItem, attribute, null);
			if (value != null)
				return getValue(lc, accessService, value);
		}
		return getUnassigned(lc);
	}

	protected String getValue(LocalizationContext lc, IAuditableServer accessService, Object value)
		throws TeamRepositoryException
	{
		if (value == null)
			return getUnassigned(lc);
		
		// A PermissionDeniedException from the label provider becomes the no-permission label
		// instead of escaping to the caller.
		IServerLabelProvider labelProvider = accessService.getService(IFoundationServerService.class).getServerLabelProvider();
		try {
			return labelProvider.getText(HINT, value);
		} catch (PermissionDeniedException pde) {
			return getNoPermissionLabel(lc);
		}
	}
	
	/**
	 * Creation with a null value is no change, and neither is an update from null to null. An
	 * update from A to null is a change. On creation any non-null value counts as a change. On
	 * update a non-null value is a change only when it differs from the old one.
	 */
	private boolean isChanged(Object oldValue, Object newValue, boolean isCreation) {
		if (newValue == null) {
			if (isCreation || oldValue == null)
				return false;
		}
		else if (! isCreation) {
			return ! equals(oldValue, newValue);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean equals(Object a, Object b) {
		if (a != null && b != null) {
			// Handles are matched by item id, so two handle objects for the same item count as
			// equal even when they are different instances.
			if (a instanceof IItemHandle && b instanceof IItemHandle) {
				return (((IItemHandle)a).getItemId().equals(((IItemHandle)b).getItemId()));
			} else {
				return a.equals(b);
			}
		}
		if (a == b) {
			return true;
		}
		return false;
	}

}
