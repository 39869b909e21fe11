/*
 * Base for list-attribute presentations. getChangeText and getChangeHTML each fetch the new and
 * old lists through getList. getMissingItems then finds the entries added (in new but not old) and
 * removed (in old but not new), using areEqual. Each entry is rendered through getValue. When
 * nothing differs, both methods return an empty string. Subclasses supply getList, areEqual and
 * getValue.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListDefaultChangePresentation<T> implements IChangePresentation {

	public ListDefaultChangePresentation() {
		super();
	}

	abstract protected List<T> getList(IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException;
	
	/**
	 * getMissingItems calls this with arguments in both orders, new against old and old against
	 * new.
	 */
	abstract protected boolean areEqual(T a, T b);

	/**
	 * Returns the formatted textual representation of a list value.
	 * @param lc the LocalizationContext
	 * @param attribute the attribute the value belongs to
	 * @param accessService the accessService
	 * @param input Object value
	 * @return the formatted textual representation of the value passed
	 */
	abstract protected String getValue(LocalizationContext lc, IAttribute attribute, IAuditableServer accessService, Object input) throws TeamRepositoryException;

	public String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService)
			throws TeamRepositoryException {
		List<T> newList= getList(accessService, newWorkItem, attribute);
		// isCreation is not consulted in the HTML form, so removed entries are listed whenever the
		// old list has any that the new one lacks.
		List<T> oldList= getList(accessService, oldWorkItem, attribute);
		List<T> added= getMissingItems(newList, oldList);
		List<T> removed= getMissingItems(oldList, newList);
		if (added.size() == 0 && removed.size() == 0) {
			return ""; //$NON-NLS-1$
		}
		
		StringBuilder ret= new StringBuilder();

		if (added.size() == 0 && removed.size() == 0)
			return ret.toString();
	
		ret.append("<tr><td>"); //$NON-NLS-1$
		// The display name is converted from plain text to XML text, so markup characters in it
		// are not read as HTML.
		ret.append(XMLString.createFromPlainText(attribute.getDisplayName()).getXMLText());
		
		ret.append(HTML_NBSP);
		
		ret.append("</td><td>"); //$NON-NLS-1$
		
		if (removed.size() > 0) {
			ret.append(DefaultChangePresentation.getRemovedLabel(lc));
			ret.append(':');
			ret.append(HTML_NL);
			Iterator<T> iter= removed.iterator();
			while (iter.hasNext()) {
				ret.append(HTML_INDENT4);
				// Each removed value gets a four-space non-breaking indent, goes through
				// getHTMLValue, and ends with a break.
				ret.append(DefaultChangePresentation.getHTMLValue(lc, getValue(lc, attribute, accessService, iter.next())));
				ret.append(HTML_NL);
			}
		}
		if (added.size() > 0) {
			ret.append(DefaultChangePresentation.getAddedLabel(lc));
			ret.append(':');
			ret.append(HTML_NL);
			Iterator<T> iter= added.iterator();
			while (iter.hasNext()) {
				ret.append(HTML_INDENT4);
				ret.append(DefaultChangePresentation.getHTMLValue(lc, getValue(lc, attribute, accessService, iter.next())));
				ret.append(HTML_NL);
			}
		}
		ret.append("</td></tr>"); //$NON-NLS-1$
		
		return ret.toString();
	}
	public String getChangeText(LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService) throws TeamRepositoryException {
		List<T> newList= getList(accessService, newWorkItem, attribute);
		List<T> oldList= getList(accessService, oldWorkItem, attribute);
		List<T> added= getMissingItems(newList, oldList);
		List<T> removed= getMissingItems(oldList, newList);
		
		StringBuilder ret= new StringBuilder();

		if (added.size() == 0 && removed.size() == 0)
			return ret.toString();
	
		ret.append(attribute.getDisplayName());
		ret.append(":\n"); //$NON-NLS-1$

		// On creation, removed entries are left out of the text form, while added ones are still
		// listed.
		if (!isCreation && removed.size() > 0) {
			ret.append(TEXT_INDENT4).append(DefaultChangePresentation.getRemovedLabel(lc)).append(":\n"); //$NON-NLS-1$
			Iterator<T> iter= removed.iterator();
			while (iter.hasNext()) {
				// Each entry is padded with skip to the INDENT width before its value.
				DefaultChangePresentation.skip(ret, INDENT);
				ret.append(getValue(lc, attribute, accessService, iter.next()));
				ret.append('\n');
			}
		}
		if (added.size() > 0) {
			ret.append(TEXT_INDENT4).append(DefaultChangePresentation.getAddedLabel(lc)).append(":\n"); //$NON-NLS-1$
			Iterator<T> iter= added.iterator();
			while (iter.hasNext()) {
				DefaultChangePresentation.skip(ret, INDENT);
				ret.append(getValue(lc, attribute, accessService, iter.next()));
				ret.append('\n');
			}
		}
		
		return ret.toString();
	}

	/**
	 * Returns the entries of fromList that match nothing in checkList, in their original order and
	 * with duplicates kept. For example, from [a, a, b] checked against [a] gives [b], and from
	 * [b, b] checked against [] gives [b, b]. The inner loop does not stop at a match, so areEqual
	 * runs for every pair.
	 */
	protected List<T> getMissingItems(List<T> fromList, List<T> checkList) {
		List<T> missing= new ArrayList<T>();
	
		for (T from : fromList) {
			boolean found= false;
			for (T check : checkList) {
				if (areEqual(from, check)) {
					found= true;
				}
			}
			if (! found)
				missing.add(from);
		}
		
		return missing;
	}

}
