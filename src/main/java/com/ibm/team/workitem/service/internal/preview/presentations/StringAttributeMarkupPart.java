/*
 * Writes the attribute value's toString as a spaced label, and nothing when
 * getNonNullAttributeValue returns null.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class StringAttributeMarkupPart extends AttributeMarkupPart {

	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		Object value = getNonNullAttributeValue(monitor);
		
		if (value != null) {
			builder.spacedLabel(value.toString());
		}
	}
}
