/*
 * Reports which contributors were added to or removed from a work item's subscriber list, as plain
 * text or as an HTML table row for change notifications. Both renderers call computeChanges, which
 * loads the old and new subscriber handles into sets, compares them in both directions and
 * resolves each differing handle to a contributor name through the repository. On creation the old
 * work item is passed as null, so every current subscriber is listed as added. When nothing
 * differs, both renderers return an empty string.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscriptionsChangePresentation implements IChangePresentation {

	/**
	 * Full contributor profile built once and shared by every name lookup.
	 */
	static ItemProfile<IContributor> CONTRIBUTER_FULL_PROFILE = ItemProfile.createFullProfile(IContributor.ITEM_TYPE);
	
	public SubscriptionsChangePresentation() {
		super();
	}

	public String getChangeText(LocalizationContext lc, IAttribute attribute,
			IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation,
			IAuditableServer accessService) throws TeamRepositoryException {
		List<String> added = new ArrayList<String>();
		List<String> removed = new ArrayList<String>();
		computeChanges(isCreation ? null : oldWorkItem, newWorkItem, added, removed, accessService);
		StringBuilder ret = new StringBuilder();
		// No heading is written unless at least one subscriber was added or removed.
		if (added.size() != 0 || removed.size() != 0) {
			ret.append(attribute.getDisplayName());
			ret.append(":\n");
			// The label line ends with a colon and no newline, so the first name follows on that
			// line after whatever skip appends; each name then ends its own line.
			if (!isCreation && removed.size() > 0) {
				ret.append("    ").append(DefaultChangePresentation.getRemovedLabel(lc)).append(":");
				for (Iterator<String> iter = removed.iterator(); iter.hasNext();) {
					DefaultChangePresentation.skip(ret, 14);
					ret.append(iter.next());
					ret.append('\n');
				}
			}
			if (added.size() > 0) {
				ret.append("    ").append(DefaultChangePresentation.getAddedLabel(lc)).append(":");
				for (Iterator<String> iter = added.iterator(); iter.hasNext();) {
					DefaultChangePresentation.skip(ret, 14);
					ret.append(iter.next());
					ret.append('\n');
				}
			}
		}
		return ret.toString();
	}

	public String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute,
			IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation,
			IAuditableServer accessService) throws TeamRepositoryException {
		List<String> added = new ArrayList<String>();
		List<String> removed = new ArrayList<String>();
		computeChanges(isCreation ? null : oldWorkItem, newWorkItem, added, removed, accessService);
		StringBuilder ret = new StringBuilder();
		if (added.size() != 0 || removed.size() != 0) {
			ret.append("<tr><td>"); //$NON-NLS-1$
			ret.append(escapeHTML(attribute.getDisplayName()));
			ret.append("&nbsp;");
			ret.append("</td>");
			ret.append("<td>"); //$NON-NLS-1$//$NON-NLS-2$
			// Each name is escaped and placed on its own line, indented by four non-breaking
			// spaces.
			if (removed.size() > 0) {
				ret.append(DefaultChangePresentation.getRemovedLabel(lc));
				ret.append(':');
				ret.append("\n<br />");
				final String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
				for (Iterator<String> iter = removed.iterator(); iter.hasNext();) {
					ret.append(indent);
					ret.append(escapeHTML(iter.next()));
					ret.append("\n<br />");
				}
			}
			if (added.size() > 0) {
				ret.append(DefaultChangePresentation.getAddedLabel(lc));
				ret.append(':');
				ret.append("\n<br />");
				final String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
				for (Iterator<String> iter = added.iterator(); iter.hasNext();) {
					ret.append(indent);
					ret.append(escapeHTML(iter.next()));
					ret.append("\n<br />");
				}
			}
			ret.append("</td></tr>");
		}
		return ret.toString();
	}

	private void computeChanges(IWorkItem oldWorkItem, IWorkItem newWorkItem, List<String> added, List<String> removed, IAuditableServer accessService) throws TeamRepositoryException {
		Set<IContributorHandle> oldSubscr = new ItemHandleAwareHashSet();
		if (oldWorkItem != null) {
			// The contents array is added through a raw Collection cast. A null work item leaves
			// its set empty, so a null old version makes every new subscriber an addition.
			oldSubscr.addAll((Collection) Arrays.asList(oldWorkItem.getSubscriptions().getContents()));
		}
		Set<IContributorHandle> newSubscr = new ItemHandleAwareHashSet();
		if (newWorkItem != null) {
			newSubscr.addAll((Collection) Arrays.asList(newWorkItem.getSubscriptions().getContents()));
		}
		// Example: old {A, B} and new {B, C} give added [C's name] and removed [A's name]. Names
		// appear in the sets' iteration order, and each name costs one repository lookup.
		for (IContributorHandle contributor : newSubscr) {
			if (oldSubscr.contains(contributor) == false) {
				added.add(fetchContributorName(contributor, accessService));
			}
		}
		for (IContributorHandle contributor : oldSubscr) {
			if (newSubscr.contains(contributor) == false) {
				removed.add(fetchContributorName(contributor, accessService));
			}
		}
	}

	private static String escapeHTML(String text) {
		// A null input returns null; otherwise &, <, >, double quote and single quote become
		// entities, so a<b becomes a&lt;b.
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the handle to a full contributor item and returns its name.
	 */
	private String fetchContributorName(IContributorHandle handle, IAuditableServer accessService) throws TeamRepositoryException {
		return ((Contributor)accessService.resolveAuditable(handle, CONTRIBUTER_FULL_PROFILE, null)).getName();
	}


}
