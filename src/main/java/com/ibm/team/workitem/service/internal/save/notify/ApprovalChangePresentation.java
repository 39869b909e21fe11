/*
 * Renders the difference between a work item's old and new approvals, either as an HTML table row
 * or as indented plain text, for change notifications. Both public entry points feed one diff
 * routine, differing only in the Config of newline, indent and arrow strings, and each wraps the
 * result with the attribute's display name only when something changed. diff lists removed
 * descriptors, then added descriptors with their approvers, then per-descriptor edits to name,
 * type, due date, cumulative state, approver membership and each approver's vote. Contributor
 * names come from the auditable server, and names are XML-escaped with XMLString in both output
 * modes.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ApprovalChangePresentation implements IChangePresentation {

	/**
	 * Layout strings that let one diff routine emit either format; BASE_INDENT starts each
	 * top-level line and INDENT nests one level further.
	 */
	private class Config {
		final String NEWLINE;
		final String INDENT;
		final String ARROW;
		final String BASE_INDENT;

		Config(String newline, String indent, String arrow, String base_indent) {
			NEWLINE = newline;
			INDENT = indent;
			ARROW = arrow;
			BASE_INDENT = base_indent;
		}
	}

	/**
	 * HTML uses entity spacing, line breaks and no base indent because the output sits inside a
	 * table cell.
	 */
	private Config HTML_CONFIG = new Config("<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;&nbsp;&rarr;&nbsp;&nbsp;", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Text indents every line by four spaces beneath the label line written by getChangeText.
	 */
	private Config TEXT_CONFIG = new Config("\n", "    ", " --> ", "    "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Returns an empty string when nothing changed, which lets ActivityStreamExtension drop the
	 * attribute by testing the length.
	 */
	@Override
	public String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem,
			IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService) throws TeamRepositoryException {
		String approvalsLabel = attribute.getDisplayName();
		StringBuilder changes = new StringBuilder();
		diff(lc, changes, HTML_CONFIG, oldWorkItem, newWorkItem, isCreation, accessService);
		StringBuilder html = new StringBuilder();
		if (changes.length() > 0) {
			html.append("<tr><td>"); //$NON-NLS-1$
			// The label is escaped before it goes into the first cell; the second cell holds the
			// pre-built change lines.
			html.append(XMLString.createFromPlainText(approvalsLabel).getXMLText());
			html.append("&nbsp;"); //$NON-NLS-1$
			html.append("</td><td>"); //$NON-NLS-1$
			html.append(changes.toString());
			html.append("</td></tr>"); //$NON-NLS-1$
		}
		return html.toString();
	}

	/**
	 * Same diff with TEXT_CONFIG; yields the label, a colon and newline, then the change lines, or
	 * an empty string when nothing changed.
	 */
	@Override
	public String getChangeText(LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
			boolean isCreation, IAuditableServer accessService) throws TeamRepositoryException {
		String approvalsLabel = attribute.getDisplayName();
		StringBuilder changes = new StringBuilder();
		diff(lc, changes, TEXT_CONFIG, oldWorkItem, newWorkItem, isCreation, accessService);
		StringBuilder text = new StringBuilder();
		if (changes.length() > 0) {
			text.append(approvalsLabel);
			text.append(":\n"); //$NON-NLS-1$
			text.append(changes.toString());
		}
		return text.toString();
	}

	/**
	 * Appends into the given builder rather than returning; output order is removed descriptors,
	 * added descriptors, then edits to descriptors present on both sides.
	 */
	@SuppressWarnings("unchecked")
	private void diff(LocalizationContext lc, StringBuilder html, Config config, IWorkItem oldWorkItem, IWorkItem newWorkItem,
			boolean isCreation, IAuditableServer accessService) throws TeamRepositoryException {
		String STATE = Messages.getString(lc, "ApprovalChangePresentation.STATE"); //$NON-NLS-1$
		String NAME = Messages.getString(lc, "ApprovalChangePresentation.NAME"); //$NON-NLS-1$
		String TYPE = Messages.getString(lc, "ApprovalChangePresentation.TYPE"); //$NON-NLS-1$
		String DUE = Messages.getString(lc, "ApprovalChangePresentation.DUE"); //$NON-NLS-1$

		// Dates use the default date style and short time style in the context's locale.
		DateFormat dateFormat = LocalizationContext.createDateTimeFormat(lc, DateFormat.DEFAULT, DateFormat.SHORT);

		IApprovals newApprovals = newWorkItem.getApprovals();
		List<IApprovalDescriptor> newDescriptors = newApprovals.getDescriptors();

		List<IApprovalDescriptor> oldDescriptors = new ArrayList<IApprovalDescriptor>();
		IApprovals oldApprovals = null;
		// On creation the old list stays empty, so the old side contributes no descriptors to the
		// comparisons below.
		if (!isCreation) {
			oldApprovals = oldWorkItem.getApprovals();
			oldDescriptors.addAll(oldApprovals.getDescriptors());
		}

		// Removed descriptors are listed by type, name and due date only; their approvers are not
		// shown.
		List<IApprovalDescriptor> removed = ApprovalDifferencer.subtract((Collection) oldDescriptors, (Collection) newDescriptors);

		if (removed.size() > 0) {
			html.append(config.BASE_INDENT).append(DefaultChangePresentation.getRemovedLabel(lc)).append(":").append(config.NEWLINE); //$NON-NLS-1$

			for (Iterator<IApprovalDescriptor> iter = removed.iterator(); iter.hasNext();) {
				IApprovalDescriptor ad = iter.next();
				html.append(config.BASE_INDENT).append(config.INDENT);
				getApprovalName(html, ad, DUE, dateFormat, lc);
				html.append(config.NEWLINE);
			}
		}

		// Added descriptors are listed with their approvers' names beneath each one.
		List<IApprovalDescriptor> added = ApprovalDifferencer.subtract((Collection) newDescriptors, (Collection) oldDescriptors);

		if (added.size() > 0) {
			html.append(config.BASE_INDENT).append(DefaultChangePresentation.getAddedLabel(lc)).append(":").append(config.NEWLINE); //$NON-NLS-1$

			for (Iterator<IApprovalDescriptor> iter = added.iterator(); iter.hasNext();) {
				IApprovalDescriptor ad = iter.next();
				html.append(config.BASE_INDENT).append(config.INDENT);
				getApprovalName(html, ad, DUE, dateFormat, lc);
				html.append(config.NEWLINE);

				List<IApproval> approvals = newApprovals.getContents(ad);
				List<IContributor> approvers = resolveContributors(accessService, approvals);

				// Approver lines use two INDENTs without BASE_INDENT, matching the nested lines
				// written by getApprovers.
				for (IContributor approver : approvers) {
					html.append(config.INDENT);
					html.append(config.INDENT);
					html.append(XMLString.createFromPlainText(approver.getName()).getXMLText());
					html.append(config.NEWLINE);
				}

			}
		}

		// Changes for each descriptor collect in a local builder so the descriptor heading is
		// written only when at least one difference was found.
		for (Iterator<IApprovalDescriptor> iterator = newDescriptors.iterator(); iterator.hasNext();) {
			IApprovalDescriptor newDescriptor = iterator.next();
			IApprovalDescriptor oldDescriptor = ApprovalDifferencer.find(oldDescriptors, newDescriptor);
			StringBuilder changes = new StringBuilder();
			if (oldDescriptor != null) {
				String oldName = oldDescriptor.getName();
				String newName = newDescriptor.getName();
				// A null name on either side suppresses the name line.
				if (oldName != null && newName != null && !oldName.equals(newName)) {
					// this is an edit
					fillAttributeChange(changes, config, NAME, XMLString.createFromPlainText(oldName).getXMLText(),
							XMLString.createFromPlainText(newName).getXMLText(), true);
				}

				if (!oldDescriptor.getTypeIdentifier().equals(newDescriptor.getTypeIdentifier())) {
					fillAttributeChange(changes, config, TYPE, WorkItemApprovals.getType(oldDescriptor.getTypeIdentifier())
							.getDisplayName(lc), WorkItemApprovals.getType(newDescriptor.getTypeIdentifier()).getDisplayName(lc),
							false);
				}

				java.sql.Timestamp oldDueDate = oldDescriptor.getDueDate();
				java.sql.Timestamp newDueDate = newDescriptor.getDueDate();
				// Covers a date being set, changed or removed; formatDate renders the missing side
				// as an empty value.
				if ((newDueDate != null && !newDueDate.equals(oldDueDate)) || (newDueDate == null && oldDueDate != null)) {
					// the due date was set, changed or removed
					fillAttributeChange(changes, config, DUE, formatDate(oldDueDate, dateFormat), formatDate(newDueDate,
							dateFormat), false);
				}

				if (!newDescriptor.getCumulativeStateIdentifier().equals(oldDescriptor.getCumulativeStateIdentifier())) {
					fillAttributeChange(changes, config, STATE, WorkItemApprovals.getState(
							oldDescriptor.getCumulativeStateIdentifier()).getDisplayName(lc), WorkItemApprovals.getState(
							newDescriptor.getCumulativeStateIdentifier()).getDisplayName(lc), false);
				}

				// Contents are subtracted both ways: new minus old gives added approvers, old
				// minus new gives removed ones.
				List<IApproval> oldContents = oldApprovals.getContents(oldDescriptor);
				List<IApproval> newContents = newApprovals.getContents(newDescriptor);

				// find approval differences
				getApprovers(changes, config,
						resolveContributors(accessService, ApprovalDifferencer.subtract(newContents, oldContents)),
						DefaultChangePresentation.getAddedLabel(lc));
				getApprovers(changes, config,
						resolveContributors(accessService, ApprovalDifferencer.subtract(oldContents, newContents)),
						DefaultChangePresentation.getRemovedLabel(lc));

				// check for differences in the same approver
				for (IApproval oldApproval : oldContents) {
					for (IApproval newApproval : newContents) {
						if (ApprovalDifferencer.approvalDescriptorEquals(oldApproval.getDescriptor(), newApproval.getDescriptor())
								&& oldApproval.getApprover().sameItemId(newApproval.getApprover())
								&& !oldApproval.getStateIdentifier().equals(newApproval.getStateIdentifier())) {

							IContributor contributor = resolveContributor(accessService, oldApproval.getApprover());
							fillAttributeChange(changes, config,
							// contributor names in the approvals have not been
							// localized
									XMLString.createFromPlainText(contributor.getName()).getXMLText(),
									WorkItemApprovals.getState(oldApproval.getStateIdentifier()).getDisplayName(lc),
									WorkItemApprovals.getState(newApproval.getStateIdentifier()).getDisplayName(lc), false);
						}
					}
				}
			}
			if (changes.length() > 0) {
				html.append(config.BASE_INDENT);
				// Passing a null due-date label writes the heading without its due date.
				getApprovalName(html, newDescriptor, null, dateFormat, lc);
				html.append(config.NEWLINE);
				html.append(changes.toString());
			}
		}

	}

	/**
	 * A null date yields an empty value so removed or newly set due dates still render both sides.
	 */
	private String formatDate(Date date, DateFormat formatter) {
		if (date != null)
			return formatter.format(date);
		return ""; //$NON-NLS-1$
	}

	/**
	 * Writes one indented line of the form label, colon, old value, arrow, new value; e.g. in text
	 * mode "        Due: x --> y".
	 */
	private void fillAttributeChange(StringBuilder html, Config config, String label, String oldValue, String newValue,
			boolean diff) {
		html.append(config.BASE_INDENT);
		html.append(config.INDENT);
		html.append(label);
		html.append(": "); //$NON-NLS-1$
		html.append(oldValue);
		html.append(config.ARROW);
		html.append(newValue);
		html.append(config.NEWLINE);
	}

	/**
	 * One approver goes on the label line; several go on separate lines two indents deep; a null
	 * or empty list writes nothing.
	 */
	private void getApprovers(StringBuilder html, Config config, List<IContributor> approvers, String label) {
		if (approvers != null) {
			int n = approvers.size();
			if (n == 1) {
				html.append(config.BASE_INDENT);
				html.append(config.INDENT);
				html.append(label);
				html.append(": "); //$NON-NLS-1$
				html.append(XMLString.createFromPlainText(approvers.get(0).getName()).getXMLText());
				html.append(config.NEWLINE);
			} else if (n > 1) {
				html.append(config.BASE_INDENT);
				html.append(config.INDENT);
				html.append(label);
				html.append(":").append(config.NEWLINE); //$NON-NLS-1$

				for (Iterator<IContributor> iterator = approvers.iterator(); iterator.hasNext();) {
					IContributor user = iterator.next();
					html.append(config.INDENT);
					html.append(config.INDENT);
					html.append(XMLString.createFromPlainText(user.getName()).getXMLText());
					html.append(config.NEWLINE);
				}
			}
		}
	}

	/**
	 * Falls back to the raw type identifier when no approval type is registered, then writes the
	 * quoted escaped name, and the due date only when a label is given and the date is set.
	 */
	private void getApprovalName(StringBuilder buf, IApprovalDescriptor ad, String dueDateLabel, DateFormat formatter,
			LocalizationContext lc) {
		String typeId = ad.getTypeIdentifier();
		IApprovalType type = WorkItemApprovals.getType(typeId);

		if (type != null) {
			buf.append(type.getDisplayName(lc));
		} else {
			// there is no IApprovalType available, default to the type name
			buf.append(typeId);
		}
		buf.append(" \"");//$NON-NLS-1$
		// descriptor names has not been localize
		buf.append(XMLString.createFromPlainText(ad.getName()).getXMLText());
		buf.append("\"");//$NON-NLS-1$

		if (dueDateLabel != null) {
			Timestamp dueDate = ad.getDueDate();
			if (dueDate != null) {
				buf.append("  ");//$NON-NLS-1$
				buf.append(dueDateLabel);
				buf.append(": ");//$NON-NLS-1$
				buf.append(formatter.format(dueDate));
			}
		}
	}

	/**
	 * Resolves only the name property; nulls are removed, so the result may be shorter than the
	 * approvals list.
	 */
	static List<IContributor> resolveContributors(IAuditableServer accessService, List<IApproval> approvals)
			throws TeamRepositoryException {
		List<IContributorHandle> contributorHandles = new ArrayList<IContributorHandle>();
		for (IApproval approval : approvals) {
			contributorHandles.add(approval.getApprover());
		}

		return CollectionUtils.removeNulls(accessService.resolveAuditables(contributorHandles,
				ItemProfile.createProfile(IContributor.ITEM_TYPE, new String[] { IContributor.NAME_PROPERTY }), null));
	}

	/**
	 * Single-handle form of resolveContributors, fetching the same name-only profile.
	 */
	static IContributor resolveContributor(IAuditableServer accessService, IContributorHandle handle)
			throws TeamRepositoryException {
		return (IContributor) accessService.resolveAuditable(handle,
				ItemProfile.createProfile(IContributor.ITEM_TYPE, new String[] { IContributor.NAME_PROPERTY }), null);
	}
}
