/*
 * Renders a target attribute value: strings as plain labels, item handles as links with provider
 * labels, and the project's current iteration set apart in an indented block with an indicator
 * before its label. fillValueContent returns false on every path. isCurrentIteration finds the
 * development line that holds the current iteration, falling back from the default line to the
 * project area's own line.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

public class TargetAttributeMarkupPart extends GenericAttributeMarkupPart {
	
	private static final String CURRENT_ITERATION_INDICATOR = "&#9656;"; //$NON-NLS-1$

	private final static ServerLabelProviderContext TEXT_HINT = new ServerLabelProviderContext(2);
	
	@Override
	protected boolean fillValueContent(Object value, MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		
		if (value == null) {
			// if there is no value, put the default value instead
			builder.spacedLabel(getDefaultAttributeValue());			
			return false;
		}
		
		// String values are written directly, without the label provider or a link.
		if (value instanceof String) {
			builder.spacedLabel(value.toString(), true);
			return false;
		}
		
		boolean isCurrentIteration = false;
		
		// Only iteration handles are checked; other values are never marked current.
		if (value instanceof IIterationHandle) {
			IIterationHandle handle = (IIterationHandle)value;
			isCurrentIteration = isCurrentIteration(handle, monitor);
		}

		String label = getServerLabelProvider().getText(TEXT_HINT, value);
		// Values that are not item handles get no URI and are shown as a plain label.
		URI uri = value instanceof IItemHandle ? toURI((IItemHandle)value) : null;
		if (isCurrentIteration) {
			builder.xml("<div style=\"padding-left:19px;vertical-align:top;\">"); //$NON-NLS-1$
			if (uri != null) {
				builder.xml("<a class=\"btd\" href=\"").plain(uri.toString()).xml("\">").xml(CURRENT_ITERATION_INDICATOR).plain(label).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				builder.xml(CURRENT_ITERATION_INDICATOR).xml("<span class=\"btd\">").plain(label).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			builder.xml("</div>"); //$NON-NLS-1$
		} else {
			if (uri != null) {
				builder.spacedLink(uri.toString(), label, true);
			} else {
				builder.spacedLabel(label, true);
			}
		}
		return false;
	}
	
	/**
	 * Tries the project area's default development line first; if there is none, resolves the
	 * project area fully and uses its project development line. When neither exists, returns
	 * false. Otherwise compares the iteration's item id with the current milestone found on that
	 * line.
	 */
	private boolean isCurrentIteration(IIterationHandle iteration, IProgressMonitor monitor) throws TeamRepositoryException {
		IAuditableCommon auditableCommon = getAuditableCommon();
		IDevelopmentLine devLine = auditableCommon.findDefaultDevelopmentLine(getItem().getProjectArea(), monitor);
		
		if (devLine == null) {
			IProjectArea projectArea = (IProjectArea)getAuditableCommon().resolveAuditable(getItem().getProjectArea(), ItemProfile.PROJECT_AREA_FULL, monitor);
			IDevelopmentLineHandle devLineHandle = projectArea.getProjectDevelopmentLine();
			if (devLineHandle != null) {
				devLine = (IDevelopmentLine)auditableCommon.resolveAuditable(devLineHandle, ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor);
			}
			
			if (devLine == null)
				return false;
		}
		
		IIterationHandle currentIteration = IterationsHelper.findCurrentMilestone(auditableCommon, devLine, monitor);
		return iteration.sameItemId(currentIteration);
	}
}
