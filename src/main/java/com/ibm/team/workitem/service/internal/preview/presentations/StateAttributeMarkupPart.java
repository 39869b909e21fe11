/*
 * Shows a work item's current state: a bold name label, then, when its workflow is found, the
 * state's display name, with the state's icon when the workflow has one.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public class StateAttributeMarkupPart extends PresentationMarkupPart {

	@Override
	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		String label = getLabel();
		
		if (label == null) {
			label = Messages.getClientString("StateAttributeMarkupPart_STATE"); //$NON-NLS-1$
		}
		builder.styledLabel(label, "#333333", "bold"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkflowInfo workflow = getWorkItemCommon().findWorkflowInfo(getItem(), monitor);
		Identifier<IState> state = getItem().getState2();
		
		// With no workflow info the content stays empty.
		if (workflow != null) {
			String stateName = workflow.getStateName(state);
			// The name falls back to the state's string identifier, then to an empty string when
			// the work item has no state.
			if (stateName == null) {
				if (state != null) { 
					stateName = state.getStringIdentifier();
				} else {
					stateName = ""; //$NON-NLS-1$
				}
			}
			
			URL url = workflow.getStateIconName(state);
			
			if (url != null) {
				builder.image(getImageURL(url), stateName);
				builder.imageLabel(stateName, false);
			} else {
				builder.plain(stateName);
			}
		}
	}
}
