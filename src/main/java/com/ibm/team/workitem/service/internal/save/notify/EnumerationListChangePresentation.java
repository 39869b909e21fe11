/*
 * Turns one entry of an enumeration-list attribute into display text for change notifications. The
 * superclass still does the list diffing and formatting. Each entry is looked up as a literal in
 * the enumeration that the attribute's project area resolves for the list's element type. The
 * literal's name is shown when it is found, and the raw identifier string otherwise.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;

public class EnumerationListChangePresentation extends GenericListChangePresentation {

	@Override
	protected String getValue(LocalizationContext lc, IAttribute attribute, IAuditableServer accessService, Object value) throws TeamRepositoryException {
		// Anything that is not an Identifier, including null, is shown as unassigned rather than
		// reaching the cast below.
		if (value == null || !(value instanceof Identifier<?>))
			return DefaultChangePresentation.getUnassigned(lc);
		
		@SuppressWarnings("unchecked")
		Identifier<? extends ILiteral> id = (Identifier<? extends ILiteral>) value;
		// The attribute type describes a list, so its contained (element) type is what picks the
		// enumeration to resolve.
		String enumerationType = AttributeTypes.getContainedType(attribute.getAttributeType());
		WorkItemServer service = (WorkItemServer) WorkItemServerLibraries.getLibrary(accessService, IWorkItemServer.class);
		IEnumeration<ILiteral> enumeration = (IEnumeration<ILiteral>) service.internalResolveEnumeration(attribute.getProjectArea(), enumerationType, null);
		
		if (enumeration != null) {
			ILiteral literal = enumeration.findEnumerationLiteral(id);
			if (literal != null)
				return literal.getName();
		}
		
		// Used when no enumeration resolves or it holds no literal for this identifier, so an
		// entry is still shown by its identifier.
		return id.getStringIdentifier();
	}
}
