/*
 * Reports electronic signature attributes by showing only their new value, never an old → new pair
 * or a diff. A change counts only when the new value is a non-empty string that differs from the
 * old one. The HTML method emits a two-cell table row, and the text method uses the same column-14
 * padding as the default presentation. Both return "" when changed is false.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

public class ESignatureTypeChangePresentation implements IChangePresentation {

	public String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService)
			throws TeamRepositoryException {


		// Unlike the default presentation there is no default-value filtering here: only changed
		// decides whether a row is written.
		if(changed(accessService, attribute, oldWorkItem, newWorkItem, isCreation)) {
			StringBuilder ret = new StringBuilder();
			ret.append("<tr><td>"); //$NON-NLS-1$
			ret.append(XMLString.createFromPlainText(attribute.getDisplayName()).getXMLText());
			ret.append("&nbsp;"); //$NON-NLS-1$
			ret.append("</td><td>"); //$NON-NLS-1$

				// Only the new value is shown. A null value becomes the bracketed NONE message
				// through DefaultChangePresentation.getHTMLValue.
				String value = getValue(lc, accessService, newWorkItem, attribute);
				String newValue = DefaultChangePresentation.getHTMLValue(lc, value);
				ret.append(newValue);

			ret.append("</td></tr>"); //$NON-NLS-1$
			return ret.toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Writes "Name:" followed by the new value at column 14. The value goes inline if it is one
	 * line under 60 characters, otherwise each of its lines is indented on its own row.
	 */
	public String getChangeText(LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService)
			throws TeamRepositoryException {

		if(changed(accessService, attribute, oldWorkItem, newWorkItem, isCreation)) {
			StringBuilder ret = new StringBuilder();
			ret.append(attribute.getDisplayName());
			ret.append(':');

			String nv = getValue(lc, accessService, newWorkItem, attribute);
			if (nv == null)
				nv = ""; //$NON-NLS-1$
			String[] newValue = nv.split("\n"); //$NON-NLS-1$

			int lines = newValue.length;

			int maxLength = nv.length();

			if(lines <= 1 && maxLength < 60) {
				skip(ret, 14);
				ret.append(nv);
				ret.append('\n');
			}
			else {
				indent(ret, newValue);
			}
			return ret.toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	private void indent(StringBuilder buffer, String[] lines) {
		for(int i = 0; i < lines.length; i++) {
			skip(buffer, 14);
			buffer.append(lines[i]);
			buffer.append('\n');
		}
	}

	/**
	 * Pads the row the buffer ends on to column start, measuring from the last '\n' or from the
	 * start of the buffer when there is none.
	 */
	static void skip(StringBuilder buffer, int start) {
		int pos = buffer.lastIndexOf("\n"); //$NON-NLS-1$
		int s = buffer.length();
		if(pos > 0)
			s = s - pos - 1;
		for(int i = s; i < start; i++)
			buffer.append(' ');
	}


	/**
	 * Returns false when the new value is missing or empty, so clearing a signature is never
	 * reported. On creation the old value stays null, so any non-empty new value counts as a
	 * change. Values are cast to String.
	 */
	protected boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException {
		String newObject = null;
		if(Utils.hasAttribute(accessService, newWorkItem, attribute, null)) {
			newObject = (String)getObject(accessService, newWorkItem, attribute);
		}
		String oldObject = null;
		if(!isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null)) {
			oldObject = (String)getObject(accessService, oldWorkItem, attribute);
		}
		if (newObject == null || newObject.length() ==0) return false;

		return !newObject.equals(oldObject);
	}


	protected String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException  {
		return (String) getObject(accessService, workItem, attribute);
	}

	/**
	 * Returns null for a null work item or one without the attribute, which lets getValue be
	 * called safely for the old item on creation.
	 */
	protected Object getObject(IAuditableServer accessService, IWorkItem workItem, IAttribute attribute)
	throws TeamRepositoryException {
		if(workItem != null && Utils.hasAttribute(accessService, workItem, attribute, null)) {
			return Utils.getValue(accessService, workItem, attribute, null);
		}
		return null;
	}
}
