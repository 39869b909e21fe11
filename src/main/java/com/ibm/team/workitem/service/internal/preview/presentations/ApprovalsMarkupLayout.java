/*
 * Lays out the approvals tab of a preview by passing the tab descriptor's sections to the section
 * layout inherited from MarkupLayout, writing into the caller's buffer and head definitions.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.service.internal.preview.Info;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApprovalsMarkupLayout extends MarkupLayout {
	
	@Override
	public void layout(TabDescriptor descriptor, Map<String, String> headDefinitions, Info context, StringBuilder buffer, IProgressMonitor monitor) throws TeamRepositoryException {
		layoutSections(getSections(descriptor), 1, headDefinitions, context, buffer, false, monitor);
	}

}
