package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ClientMessages;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Shows a number attribute's value, formatted for the client's locale.
 */
public class NumberAttributeMarkupPart extends AttributeMarkupPart {

	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		Object value = getNonNullAttributeValue(monitor);
		// Nothing is written when there is no value.
		if (value != null) {
			builder.spacedLabel(format(value));
		}
	}

	/**
	 * Numbers are formatted with the client locale's grouping; other values by their toString.
	 */
	protected String format(Object value) throws TeamRepositoryException {
		if (value instanceof Number) {
			// Only the first client locale is used, and an empty enumeration throws
			// NoSuchElementException. A new NumberFormat is made per call, as instances are not
			// thread safe.
			return NumberFormat.getInstance((Locale) ClientMessages.getLocales().nextElement()).format(value);
		}
		return value.toString();
	}
}
