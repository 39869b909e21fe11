/*
 * Shows a work item's resolution from its workflow. The part name appears only when the workflow
 * defines at least one resolution. The content then shows the resolution name and icon, or a grey
 * "unresolved" label when the current state does not show a resolution. Each fill method looks up
 * the workflow info separately.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public class ResolutionAttributeMarkupPart extends PresentationMarkupPart  {

	@Override
	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		// With no workflow or no resolution ids, nothing is written for the name.
		if (hasResolution(monitor)) {
			String label;
			
			label = getLabel();
			
			if (label == null) {
				label = Messages.getClientString("ResolutionAttributeMarkupPart_RESOLUTION"); //$NON-NLS-1$
			}
			builder.styledLabel(label, "#333333", "bold"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkflowInfo workflow = getWorkItemCommon().findWorkflowInfo(getItem(), monitor);
		
		if (hasResolution(workflow)) {
			Identifier<IState> state = getItem().getState2();
			// Whether a resolution is shown depends on the current state, not on whether a
			// resolution is set.
			boolean showResolution = workflow.getShowResoution(state);
			
			if (showResolution) {
				Identifier<IResolution> resolution = getItem().getResolution2();
				String resolutionName = workflow.getResolutionName(resolution);
				// The name falls back to the resolution's string identifier, and to an empty
				// string when no resolution is set.
				if (resolutionName == null) {
					if (resolution != null) { 
						resolutionName = resolution.getStringIdentifier();
					} else {
						resolutionName = ""; //$NON-NLS-1$
					}
				}
				
				URL url = workflow.getResolutionIconName(resolution);
				
				if (url != null) {
					builder.image(getImageURL(url), resolutionName);
					builder.imageLabel(resolutionName, false);
				} else {
					builder.plain(resolutionName);
				}
			}
			else {
				builder.coloredSpacedLabel(Messages.getClientString("ResolutionAttributeMarkupPart_UNRESOLVED"), "#999999"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	private boolean hasResolution(IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkflowInfo workflow = getWorkItemCommon().findWorkflowInfo(getItem(), monitor);
		return hasResolution(workflow);
	}

	/**
	 * False for a null workflow or an empty resolution id array; fillPartContent writes nothing in
	 * that case either.
	 */
	private boolean hasResolution(IWorkflowInfo workflow) throws TeamRepositoryException {
		if (workflow == null || workflow.getAllResolutionIds().length == 0) {
			return false;
		} else {
			return true;
		}
	}
}
