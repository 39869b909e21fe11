/*
 * Sanitizes changed HTML attributes and newly added comments during a work item save.
 * processAttributes selects attributes of HTML or comments type whose value changed, passes each
 * value through process, and writes back any value the sanitizer altered. Extended rich text
 * touched without the update save parameter is left unsanitized and collected by display name into
 * one error status.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.util.HTMLOutputHandler;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Processes HTML attributes and comments in save parameters. This processor sanitizes changed HTML values and new comments, and reports
 * extended rich text that is changed without the save parameter that allows it.
 */
public class HtmlAttributesProcessor extends WorkItemAttributesUpdater.AttribtuesProcessor
{
	/**
	 * The server is kept by the superclass as fAuditableServer and used to read attribute values.
	 */
	public HtmlAttributesProcessor(IAuditableServer auditableServer) {
		super(auditableServer);
	}

	@Override
	public IStatus processAttributes(IWorkItem oldWorkItem, IWorkItem newWorkItem, Collection<IAttribute> attributes, ISaveParameter saveParameter) throws TeamRepositoryException
	{
		List<String> htmlAttributesWithModifiedRichText = new ArrayList<String>();

		for(IAttribute attribute : attributes) {
			if(shouldProcess(oldWorkItem, newWorkItem, attribute)) {

				boolean isExtendedRichTextAttribute = AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(attribute.getAttributeType());
				// The additional save parameter is looked up by its literal string for each
				// processed attribute.
				boolean canUpdateExtendedRichText = saveParameter.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.updateExtendedRichText"); //$NON-NLS-1$

				if("comments".equals(attribute.getAttributeType())){ //$NON-NLS-1$
					// A new item has no old comments, so every comment counts as added; comments
					// are treated as appended, so with 3 old and 5 new only indices 3 and 4 are
					// sanitized.
					IComment[] oldComments = oldWorkItem != null ? oldWorkItem.getComments().getContents() : new IComment[0];
					IComment[] newComments = newWorkItem.getComments().getContents();
					
					// Process only the comments that were added
					for(int i = oldComments.length; i < newComments.length; i++) {
						String newValue = newComments[i].getHTMLContent().getXMLText();
						// Comments pass no old value, so only their own extended rich text can
						// trigger the error.
						String sanitized = process(newValue, null, isExtendedRichTextAttribute, canUpdateExtendedRichText, htmlAttributesWithModifiedRichText, attribute);
						// A comment is rewritten only when sanitizing altered its content.
						if (sanitized != null && !sanitized.equals(newValue)) {
							((Comment)newComments[i]).setContent(sanitized);
						}
					}
				}
				else {
					String newValue = (String) attribute.getValue(fAuditableServer, newWorkItem, null);
					// The old value is read only when the old item has this attribute; otherwise
					// it is null and counts as having no extended rich text.
					String oldValue = (oldWorkItem != null && oldWorkItem.hasAttribute(attribute)) ? (String) attribute.getValue(fAuditableServer, oldWorkItem, null) : null;
					String sanitized = process(newValue, oldValue, isExtendedRichTextAttribute, canUpdateExtendedRichText, htmlAttributesWithModifiedRichText, attribute);
					// Writing back only on a difference leaves unchanged values, including the
					// returned unsanitized rich text, untouched.
					if (sanitized != null && !sanitized.equals(newValue)) {
						newWorkItem.setValue(attribute, sanitized);
					}
				}
			}
		}

		// All attributes are processed before reporting, so one error names every offending
		// attribute together with the work item id.
		if(htmlAttributesWithModifiedRichText.isEmpty()) {
			return Status.OK_STATUS;
		} else {
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", NLS.bind(Messages.getClientString("WorkItemAttributesChecker.ERROR_UPDATING_EXTENDED_RICH_TEXT"), //$NON-NLS-1$ //$NON-NLS-2$
					Integer.valueOf(newWorkItem.getId()), new Object[] {htmlAttributesWithModifiedRichText.toString()}));
		}
	}

	/**
	 * Sanitizes newValue and returns the text to store. For an extended rich text attribute
	 * without the update parameter, if either value holds extended rich text, the attribute is
	 * recorded and newValue is returned unchanged; otherwise the sanitized text is returned, and a
	 * null newValue yields the text of XMLString.EMPTY.
	 */
	private String process(String newValue, String oldValue, boolean isExtendedRichTextAttribute, boolean canUpdateExtendedRichText, List<String> htmlAttributesWithModifiedRichText, IAttribute attribute) {
		HTMLOutputHandler newHtmlHandler = new HTMLOutputHandler(false, isExtendedRichTextAttribute);
		XMLString sanitizedValue = newValue != null ? newHtmlHandler.sanitizeHtml(XMLString.createFromXMLText(newValue)) : XMLString.EMPTY;
		boolean newValueHasRichText = newHtmlHandler.hasExtendedRichText();

		if(isExtendedRichTextAttribute && !canUpdateExtendedRichText) {
			// A separate handler makes hasExtendedRichText reflect only the old value.
			HTMLOutputHandler oldHtmlHandler = new HTMLOutputHandler(false, isExtendedRichTextAttribute);

			boolean oldValueHasRichText = false;
			if(oldValue != null) {
				oldHtmlHandler.sanitizeHtml(XMLString.createFromXMLText(oldValue));
				oldValueHasRichText = oldHtmlHandler.hasExtendedRichText();
			}

			if(oldValueHasRichText || newValueHasRichText) {
				// Extended rich text may not be changed without the update save parameter; report it and keep the unsanitized value
				htmlAttributesWithModifiedRichText.add(attribute.getDisplayName());
				return newValue;
			}
		}

		return sanitizedValue.getXMLText();
	}

	/**
	 * True only for HTML or comments attributes whose value the inherited check reports as
	 * changed.
	 */
	private boolean shouldProcess(IWorkItem oldWorkItem, IWorkItem newWorkItem, IAttribute attribute) throws TeamRepositoryException
	{
		if((AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType()) || "comments".equals(attribute.getAttributeType())) && //$NON-NLS-1$
				hasValueChangedForAttribute(oldWorkItem, newWorkItem, attribute)) {
			return true;
		}
		return false;
	}
}
