/*
 * Supplies the three list hooks for list-valued attributes of any element type. getList reads the
 * list from a work item. getValue labels one element. areEqual decides which elements count as the
 * same when the superclass works out the added and removed entries.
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

import java.util.Collections;
import java.util.List;

public class GenericListChangePresentation extends ListDefaultChangePresentation<Object> {

	private static final ServerLabelProviderContext HINT = new ServerLabelProviderContext(2);

	@SuppressWarnings("rawtypes")
	@Override
	protected List<Object> getList(IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		Object newValue;
		// A null work item, a missing attribute or a non-list value all yield an empty list. The
		// superclass diff then reports every element on the other side as added or removed.
		if (workItem != null && Utils.hasAttribute(accessService, workItem, attribute, null)) {
			newValue = Utils.getValue(accessService, workItem, attribute, null);
			if (newValue instanceof List)
				return (List) newValue;
		}
		return Collections.emptyList();
	}
	
	@Override
	protected String getValue(LocalizationContext lc, IAttribute attribute, IAuditableServer accessService, Object value) throws TeamRepositoryException {
		if (value == null)
			return DefaultChangePresentation.getUnassigned(lc);
		
		// Strings are shown as they are, without a call to the label provider.
		if (value instanceof String)
			return (String)value;
		
		IServerLabelProvider labelProvider = accessService.getService(IFoundationServerService.class).getServerLabelProvider();
		try {
			// A permission failure while labelling one element gives the no-permission label for
			// that element only.
			return labelProvider.getText(HINT, value);
		} catch (PermissionDeniedException pde) {
			return DefaultChangePresentation.getNoPermissionLabel(lc);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean areEqual(Object a, Object b) {
		// Handles are equal when their item ids match, and other values when equals says so. Two
		// nulls are equal, and a null is never equal to a non-null.
		if (a != null && b != null) {
			if (a instanceof IItemHandle && b instanceof IItemHandle) {
				return (((IItemHandle)a).getItemId().equals(((IItemHandle)b).getItemId()));
			} else {
				return a.equals(b);
			}
		}
		if (a == b)
			return true;
		
		return false;
	}

}
