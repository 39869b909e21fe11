/*
 * Renders a list attribute whose descriptor names an enumeration. The stored value is a
 * comma-separated string of literal identifiers, and each enumeration literal whose identifier
 * appears in it is drawn, followed by a line break. Literals appear in enumeration order, and a
 * value that is not a String is shown as a single indented label.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * PresentationMarkupPart extension point subclass for rendering list attributes.
 */
public class ListAttributeMarkupPart extends AttributeMarkupPart {

	private static final String ENUMERATION = "enumeration";

	public ListAttributeMarkupPart() { }

	@Override
	public void fillPartContent(MarkupBuilder builder,IProgressMonitor monitor) throws TeamRepositoryException {
		Map<String, String> properties = getDescriptor().getProperties();
		if (properties != null) {
			String enumTypeId = properties.get(ENUMERATION);
			if (enumTypeId != null && enumTypeId.length() > 0) {
				// Requires the work item common to be a WorkItemCommon. The enumeration is
				// resolved within the item's project area.
				IEnumeration<?> enumeration = ((WorkItemCommon) getWorkItemCommon()).internalResolveEnumeration(getItem().getProjectArea(), enumTypeId, monitor);
				if (enumeration != null) {
					List<? extends ILiteral> enumerationLiterals = enumeration.getEnumerationLiterals();
					
					Object value = getNonNullAttributeValue(monitor);
					
					if (enumerationLiterals != null && (value instanceof String)) {	
						List<String> selectedValues = splitValues((String)value);
						
						// Because the loop runs over literals rather than tokens, a token that
						// matches no literal is dropped, and a repeated token draws its literal
						// only once.
						for (ILiteral l: enumerationLiterals) {
							// draw each selected literal
							if (!selectedValues.contains(l.getIdentifier2().getStringIdentifier())) continue;
							fillLiteral(builder, l);
							builder.xml("<br />"); //$NON-NLS-1$
						}
					} else if (value != null) {
						builder.spacedLabel(value.toString());
					}
				}
			}
		}
	}
	
	private List<String> splitValues(String input) {
		// Empty tokens are skipped and no token is trimmed, so "a,,b" gives [a, b] and "a, b"
		// gives [a, " b"]. An empty input returns an empty list, so nothing is drawn.
		StringTokenizer st = new StringTokenizer(input, ","); //$NON-NLS-1$
		if (st.countTokens() == 0) {
			return Collections.emptyList();
		}		
		
		List<String> value = new ArrayList<String>(st.countTokens());
		// TODO: could be an issue if a literal contains a comma
		while (st.hasMoreTokens())
			value.add(st.nextToken());
		return value;
	}
}
