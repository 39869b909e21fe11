/*
 * Shows enumeration attributes by their literal names rather than their stored identifiers, and
 * reports a change when those resolved strings differ. The enumeration is resolved through the
 * work item service for each lookup.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

public class EnumerationChangePresentation extends DefaultChangePresentation {

	@Override
	protected boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException {
		return !getValue(null, accessService, newWorkItem, attribute).equals(getValue(null, accessService, oldWorkItem, attribute));
	}

	@Override
	protected String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		if(workItem != null && Utils.hasAttribute(accessService, workItem, attribute, null)) {
			Identifier<ILiteral> id = (Identifier<ILiteral>) Utils.getValue(accessService, workItem, attribute, null);
			if(id != null) {
				IWorkItemServer service = accessService.getService(IWorkItemServer.class);
				IEnumeration<ILiteral> enumeration = service.resolveEnumeration(Utils.getAttribute(accessService, workItem, attribute, null), null);
				if(enumeration != null) {
					ILiteral literal = enumeration.findEnumerationLiteral(id);
					if(literal != null) {
						return literal.getName();
					}
				}

				return id.getStringIdentifier();
			}
		}
		return getUnassigned(lc);
	}
}
