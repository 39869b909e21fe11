/*
 * Shows the process area a work item belongs to. The part name reads team area or project area
 * depending on what findProcessArea returns. The content links the team area and the project area
 * joined by a localized divider, or the project area alone.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

public class TeamAreaPresentationMarkupPart extends PresentationMarkupPart {

	@Override
	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessAreaHandle processArea = null;
		
		// A missing or unreadable process area only switches the name to the project area wording;
		// other repository errors still propagate. fillPartContent does not catch these errors.
		try {
			processArea = getWorkItemCommon().findProcessArea(getItem(), monitor);
		} catch (TeamRepositoryException e) {
			if (!(e instanceof ItemNotFoundException || e instanceof PermissionDeniedException)) {
				throw e;
			}
		}
		
		if (processArea instanceof ITeamAreaHandle) {
			builder.plain(Messages.getClientString("TeamAreaPresentationMarkupPart_TEAM_AREA"));			 //$NON-NLS-1$
		} else {
			builder.plain(Messages.getClientString("TeamAreaPresentationMarkupPart.PROJECT_AREA")); //$NON-NLS-1$
		}
	}

	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessAreaHandle processArea = getWorkItemCommon().findProcessArea(getItem(), monitor);
		
		// Team and project markup go into separate builders so that one localized pattern can
		// combine them below.
		MarkupBuilder teamAreaBuilder = new MarkupBuilder();
		
		if (processArea instanceof ITeamAreaHandle) {
			ITeamArea teamArea = (ITeamArea)getAuditableCommon().resolveAuditable(processArea, ItemProfile.TEAM_AREA_DEFAULT, monitor);
			URI uri = toURI(teamArea);
			teamAreaBuilder.linkConditional(uri, teamArea.getName(), true);
		}
		
		MarkupBuilder projectAreaBuilder = new MarkupBuilder();
		IProjectAreaHandle projectAreaHandle = getItem().getProjectArea();
		IProjectArea projectArea = (IProjectArea)getAuditableCommon().resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_DEFAULT, monitor);
		final String projectAreaName = projectArea.getName();

		// A project area without a name leaves its builder empty.
		if (projectAreaName != null) {
			URI uri = toURI(projectAreaHandle);
			projectAreaBuilder.linkConditional(uri, projectAreaName, true);
		}
		
		final String partContent;
		// A non-empty team builder means a team area was written; otherwise only the project area
		// markup is used, which may be empty.
		if (teamAreaBuilder.length() > 0) {
			partContent = NLS.bind(Messages.getClientString("TeamAreaPresentationMarkupPart_TEAM_AREA_PROJECT_AREA_DIVIDER"), teamAreaBuilder, projectAreaBuilder); //$NON-NLS-1$
		}
		else {
			partContent = projectAreaBuilder.toString();
		}
		builder.spacedContent(partContent);
	}
}
