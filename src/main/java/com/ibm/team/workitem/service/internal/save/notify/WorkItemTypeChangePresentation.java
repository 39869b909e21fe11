/*
 * Shows a work item type attribute by its display name. The superclass value is taken as a type id
 * and looked up in the work item's project area. If no type is found, the id itself is returned as
 * a fallback.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.eclipse.core.runtime.NullProgressMonitor;

public class WorkItemTypeChangePresentation extends PrimitiveTypeChangePresentation {

	@Override
	protected Object getObject(IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		// A null work item or a null type id yields null.
		if (workItem != null) {
			final String typeId = (String) super.getObject(accessService, workItem, attribute);
			if (typeId != null) {
				IWorkItemServer wiserver = (IWorkItemServer) accessService.getServerLibrary(IWorkItemServer.class);
				IWorkItemType workItemType = wiserver.findWorkItemType(workItem.getProjectArea(), typeId, new NullProgressMonitor());
				if (workItemType == null) {
					return typeId; // work item type isn't available, return type id as fallback
				}
				return workItemType.getDisplayName();
			}
		}
		return null;
	}

}
