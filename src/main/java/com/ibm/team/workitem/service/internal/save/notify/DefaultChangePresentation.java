/*
 * Builds the per-attribute change entry for work item notifications, as an indented plain-text
 * line or as an HTML table row. Subclasses supply how an attribute's value reads as a string
 * (getValue) and whether it changed (changed). Both public methods first pass through
 * internalChanged, which drops attributes whose new value is still the type default. The HTML path
 * picks a display by attribute type: string and wiki types get a text diff, HTML types get a
 * markup diff, and all other types get an old → new pair. The nested formats mark line breaks and
 * escape diff fragments.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;
import com.ibm.team.foundation.common.treedifferencer.XMLStringDifferencer;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.util.Literals;

public abstract class DefaultChangePresentation implements IChangePresentation {

	/**
	 * Returns "" when nothing worth reporting changed. Otherwise the result is the display name, a
	 * colon and the value or values padded to column 14, with every line ending in '\n'.
	 */
	public String getChangeText(LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService)
			throws TeamRepositoryException {

		if(internalChanged(accessService, attribute, oldWorkItem, newWorkItem, isCreation)) {
			StringBuilder ret = new StringBuilder();
			ret.append(attribute.getDisplayName());
			ret.append(':');

			String[] oldValue = null;
			String os = null;
			// On creation there is no old value to show, so os and oldValue stay null and only the
			// new value is written.
			if(!isCreation) {
				os = getValue(lc, accessService, oldWorkItem, attribute);
				if (os != null)
					oldValue = os.split("\n");
			}
			String nv = getValue(lc, accessService, newWorkItem, attribute);
			// A null new value becomes "", and "".split gives one empty line, so newValue always
			// has at least one element.
			if (nv == null)
				nv = "";
			String[] newValue = nv.split("\n");

			int lines = newValue.length;
			if (oldValue != null)
				lines = Math.max(lines, oldValue.length);

			// The old text's length counts only when both values fit on one line, so the short
			// form is chosen only if "old --> new" as a whole stays under 60 characters.
			int maxLength = nv.length();
			if (lines == 1 && os != null)
				maxLength+= os.length();

			// Example: "Priority:" is 9 characters, so skip pads 5 spaces to reach column 14, and
			// old "Low" with new "High" gives "Priority:     Low --> High\n".
			if(lines <= 1 && maxLength < 60) {
				skip(ret, 14);
				if(os != null) {
					ret.append(os);
					ret.append(" --> "); //$NON-NLS-1$
				}
				ret.append(nv);
				ret.append('\n');
			}
			else {
				// Long form: each old line sits on its own row at column 14, then a row holds 10
				// spaces and "-->" (13 columns). The first new line is padded one more space and
				// so shares that arrow row.
				if(oldValue != null) {
					indent(ret, oldValue);
					ret.append("          -->"); //$NON-NLS-1$
				}
				indent(ret, newValue);
			}
			return ret.toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Pads each line to column 14 of its own row. The first line continues whatever row the buffer
	 * currently ends on.
	 */
	private void indent(StringBuilder buffer, String[] lines) {
		for(int i = 0; i < lines.length; i++) {
			skip(buffer, 14);
			buffer.append(lines[i]);
			buffer.append('\n');
		}
	}

	/**
	 * True for string, HTML and "wiki" attribute types, the ones whose changes getChangeHTML shows
	 * as a diff rather than as an old → new pair.
	 */
	protected boolean useHTMLDiff(IAttribute attribute) {
		String type = attribute.getAttributeType();
		if(AttributeTypes.STRING_TYPES.contains(type) || AttributeTypes.HTML_TYPES.contains(type) || "wiki".equals(type)) //$NON-NLS-1$
			return true;
		return false;
	}

	/**
	 * Emits one two-column table row, with the escaped display name in the first cell and the
	 * change in the second, or "" when internalChanged reports no change.
	 */
	public String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService)
			throws TeamRepositoryException {

		if(internalChanged(accessService, attribute, oldWorkItem, newWorkItem, isCreation)) {
			StringBuilder ret = new StringBuilder();
			ret.append("<tr><td class=\"HistoryColumn0\">"); //$NON-NLS-1$
			ret.append(XMLString.createFromPlainText(attribute.getDisplayName()).getXMLText());
			ret.append("&nbsp;"); //$NON-NLS-1$
			ret.append("</td><td class=\"HistoryColumn1\">"); //$NON-NLS-1$

			// Creation always takes this branch because there is no old value to diff against.
			// Only the new value is written, without an arrow.
			if(isCreation || !useHTMLDiff(attribute)) {
				String newValue = getHTMLValue(detector, lc, accessService, newWorkItem, attribute);
				if (!isCreation) {
					ret.append(getHTMLValue(detector, lc, accessService, oldWorkItem, attribute));
					ret.append("&nbsp;&nbsp;&rarr;&nbsp;&nbsp;"); //$NON-NLS-1$
				}
				ret.append(newValue);
			} else {
				// For HTML attributes the escaped values are parsed back as XML and diffed by
				// structure, and HTMLFormat renders the fragments.
				if(AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType())) {
					String newValue = getHTMLValue(detector, lc, accessService, newWorkItem, attribute);
					String oldValue = getHTMLValue(detector, lc, accessService, oldWorkItem, attribute);
					ret.append(new XMLStringDifferencer().diff(XMLString.createFromXMLText(oldValue), XMLString.createFromXMLText(newValue), new HTMLFormat()).getXMLText());
				} else {
					// For string and wiki attributes the raw values are diffed as text, and
					// PlainTextFormat escapes each fragment.
					String newValue = getValue(lc, accessService, newWorkItem, attribute);
					String oldValue = getValue(lc, accessService, oldWorkItem, attribute);
					ret.append(TextDifferencer.diff(oldValue, newValue, new PlainTextFormat(), null));
				}
			}
			ret.append("</td></tr>"); //$NON-NLS-1$
			return ret.toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	protected abstract String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException;

	/**
	 * Converts the subclass's string value for HTML output through the static overload.
	 */
	protected String getHTMLValue(LinkDetector detector, LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		String value = getValue(lc, accessService, workItem, attribute);

		return getHTMLValue(lc, value);
	}

	/**
	 * A null value becomes "&lt;" plus the localized NONE message plus "&gt;", so it shows as a
	 * bracketed word. Any other value is escaped as XML text.
	 */
	public static String getHTMLValue(LocalizationContext lc, String value) {
		if(value == null) {
			return new StringBuilder("&lt;").append(Messages.getString(lc, "DefaultChangePresentation.NONE")).append("&gt;").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		XMLString xml = XMLString.createFromPlainText(value);
		return xml.getXMLText();
	}

	/**
	 * Checked first so that an attribute left at its type default on both sides is never reported,
	 * whatever the subclass's changed method says.
	 */
	private boolean internalChanged(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException {
		if(isDefaultValue(accessService, attribute, newWorkItem, oldWorkItem, isCreation)) {
			return false;
		}

		return changed(accessService, attribute, oldWorkItem, newWorkItem, isCreation);
	}

	/**
	 * Determine if the attribute changed. For creation, the old work item
	 * may be null.
	 */
	protected abstract boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem,
			IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException;

	/**
	 * True only when the new value equals the attribute type's default and the old value is
	 * absent, null or also the default. Example: with a null default, a null new value and no old
	 * value, the result is true and the attribute is skipped.
	 */
	protected boolean isDefaultValue(IAuditableServer accessService, IAttribute attribute, IWorkItem newWorkItem, IWorkItem oldWorkItem, boolean isCreation) throws TeamRepositoryException {
		if(!Utils.hasAttribute(accessService, newWorkItem, attribute, null))
			return false;

		// The type attribute is never treated as default, so a change of work item type always
		// reaches changed.
		if(IWorkItem.TYPE_PROPERTY.equals(attribute.getIdentifier()))
			return false;

		Object newvalue = Utils.getValue(accessService, newWorkItem, attribute, null);
		Object oldvalue = null;
		// The old value is read only when an old work item exists and carries the attribute.
		// Otherwise it stays null, which counts as default below.
		if (oldWorkItem != null && Utils.hasAttribute(accessService, oldWorkItem, attribute, null)) {
			oldvalue = Utils.getValue(accessService, oldWorkItem, attribute, null);
		}
		Object defaultValue = Utils.getAttributeTypeDefaultValue(accessService, newWorkItem, attribute, null);
		if (defaultValue == null) {
			if (newvalue == null && oldvalue == null) {
				return true;
			}
		} else if(defaultValue instanceof IItemHandle) {
			if(((IItemHandle)defaultValue).sameItemId((IItemHandle)newvalue) &&
					(oldvalue == null || ((IItemHandle)defaultValue).sameItemId((IItemHandle)oldvalue))) {
				return true;
			}
		} else {
			if(defaultValue.equals(newvalue) && (oldvalue == null || defaultValue.equals(oldvalue))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pads the row the buffer ends on with spaces up to column start, and adds nothing if the row
	 * is already that long. The row length is the count after the last '\n', or the whole buffer
	 * when lastIndexOf finds none. Example: "Priority:" has 9 characters, so 5 spaces are added
	 * for start 14.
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
	 * Rewrites <br>, <BR>, <br/> and similar case variants to "<br />", and only when the text
	 * contains both '<' and '>'.
	 */
	static String fixXHTML(String in) {
		if(in.indexOf('<') >= 0 && in.indexOf('>')>= 0)
			return in.replaceAll("<[bB][rR]/?>", "<br />"); //$NON-NLS-1$ //$NON-NLS-2$
		return in;
	}

	/**
	 * Shared lookups of localized literals and messages for presentations, each resolved per call
	 * from the given LocalizationContext.
	 */
	static String getUnassigned(LocalizationContext lc) {
		return Literals.getNullLiteral(lc);
	}

	static String getNoPermissionLabel(LocalizationContext lc) {
		return Literals.getNoPermissionLiteral(lc);
	}

	static public String getAddedLabel(LocalizationContext lc) {
		return Messages.getString(lc, "DefaultChangePresentation.ADDED"); //$NON-NLS-1$
	}

	static public String getRemovedLabel(LocalizationContext lc) {
		return Messages.getString(lc, "DefaultChangePresentation.REMOVED"); //$NON-NLS-1$
	}

	static String getRenamedLabel(LocalizationContext lc) {
		return Messages.getString(lc, "DefaultChangePresentation.RENAMED"); //$NON-NLS-1$
	}

	static String getToLabel(LocalizationContext lc) {
		return Messages.getString(lc, "DefaultChangePresentation.TO"); //$NON-NLS-1$
	}

	static public String getLinkLabel(LocalizationContext lc) {
		return Messages.getString(lc, "DefaultChangePresentation.LINK_NAME"); //$NON-NLS-1$
	}

	/**
	 * Escapes each plain-text diff fragment as XML before the HTMLFormat handling, so text from
	 * string attributes can be embedded in the HTML row.
	 */
	protected static class PlainTextFormat extends HTMLFormat {

		@Override
		protected String text(String text, boolean changed) {
			return super.text(XMLString.createFromPlainText(text).getXMLText(), changed);
		}

	}

	/**
	 * Formats diff fragments for HTML. Changed fragments get a faded pilcrow before each line
	 * break, and every fragment has its break tags normalized by fixXHTML.
	 */
	protected static class HTMLFormat extends TextDifferencer.DefaultFormat {
		private static final String PILCROW = "<em style='opacity: 0.4'>&para;</em>"; //$NON-NLS-1$
		@Override
		protected String text(String text, boolean changed) {
			String result = text;
			if(changed)
				result = showWhiteSpace(result);
			return fixXHTML(result);
		}

		/**
		 * The pattern also allows whitespace before the slash, so "<br />" is matched too and
		 * gains the pilcrow.
		 */
		private String showWhiteSpace(String result) {
			return result.replaceAll("<[bB][rR]\\s*/?>", PILCROW+"<br />"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
