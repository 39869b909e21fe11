/*
 * Renders a security context attribute by resolving its UUID to an access context and writing that
 * context's name. Access groups show their name. Project areas, team areas and contributors show
 * theirs, with default-context wording when the UUID is the work item's own project area. The
 * public context and unresolved UUIDs get localized labels.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IProgressMonitor;

public class SecurityContextAttributeMarkupPart extends AttributeMarkupPart {

	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		Object value = getNonNullAttributeValue(monitor);
		
		// Values that are not UUIDs write nothing.
		if (value != null && value instanceof UUID) {
			UUID contextUuid = (UUID)value;
			Object accessContext = getAuditableCommon().resolveAccessContext(contextUuid, monitor);
			
			if (accessContext instanceof IAccessGroup) {
				builder.spacedLabel(((IAccessGroup)accessContext).getName());
			} else if (accessContext instanceof IItem) {
				String name = getName((IItem)accessContext);
				boolean isSameProjectArea = getItem().getProjectArea().getItemId().equals(contextUuid);
				// Items of any other type give a null name and write nothing.
				if (name != null) {
					builder.spacedLabel(isSameProjectArea ? NLS.bind(Messages.getClientString("SecurityContextAttributeMarkupPart.CONTEXT_DEFAULT"), name) : name);
				}
			} else if (IContext.PUBLIC.equals(contextUuid)) {
				builder.spacedLabel(Messages.getClientString("SecurityContextAttributeMarkupPart.PUBLIC"));
			} else {
				builder.spacedLabel(NLS.bind(Messages.getClientString("SecurityContextAttributeMarkupPart.UNKNOWN_CONTEXT"), contextUuid));
			}
		}
	}
	
	private String getName(IItem item) {
		if (item instanceof IProjectArea) {
			return ((IProjectArea)item).getName();
		} else if (item instanceof ITeamArea) {
			return ((ITeamArea)item).getName();
		} else if (item instanceof IContributor) {
			return ((IContributor)item).getName();
		}
		return null;
	}
}
