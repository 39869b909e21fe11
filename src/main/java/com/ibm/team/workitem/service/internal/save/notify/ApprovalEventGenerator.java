/*
 * Turns the approval differences between an old and a new work item into saved change events that
 * carry localized HTML titles and descriptions. createApprovalChangeEvent builds an anonymous
 * ApprovalDifferencer, and its diff call drives that differencer's callbacks. Edits to one
 * approval descriptor collect in a shared buffer between startApproval and endApproval and then go
 * out as a single event. Added or removed descriptors and approvers fire their own events right
 * away. Every event goes through the fireApprovalChangeEvent overloads, which turn approvals into
 * approver handles and save an event only when there is a description and at least one approver.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("restriction")
public class ApprovalEventGenerator {
	
    /**
     * The logger is created for ChangeEventGenerator rather than for this class, so errors logged
     * here go to that logger.
     */
    private static FoundationLog fgLogger=FoundationLog.getLog(ChangeEventGenerator.class);
	/**
	 * Extension key on a saved event that marks an approver change; its value is either the ADDED
	 * or the REMOVED constant below, and events from other paths leave it unset.
	 */
	public final static String APPROVAL_CHANGE_STATEEXTENSION_TYPE_KEY= "com.ibm.team.workitem.approvalchange.type";
	public final static String APPROVAL_CHANGE_STATEEXTENSION_TYPE_ADDED= "com.ibm.team.workitem.approvalchange.type.added";
	public final static String APPROVAL_CHANGE_STATEEXTENSION_TYPE_REMOVED= "com.ibm.team.workitem.approvalchange.type.removed"; // $NON-NLS-1$

	/**
	 * Reports every approval difference between oldWorkItem and newWorkitem as change events. The
	 * modifier is credited in descriptions, and skipMail is copied onto each event.
	 */
	static void createApprovalChangeEvent(final IContributor modifier, final IWorkItem oldWorkItem,
			final IWorkItem newWorkitem,
			boolean isCreation, IAuditableServer auditableServer, IWorkItemRepositoryService workItemRepositoryService, final boolean skipMail) {
		
		// The services, the localization context and the date format are resolved once here and
		// then captured by every callback of the differencer below.
		final IChangeEventService changeService = (IChangeEventService) auditableServer.getService(IChangeEventService.class);
		final IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableServer.getPeer(IWorkItemCommon.class);
		final LocalizationContext lc = ActivityStreamExtension.getLocalizationContext(auditableServer, newWorkitem.getProjectArea());
		final DateFormat dateFormat = LocalizationContext.createDateTimeFormat(lc, DateFormat.MEDIUM,
				DateFormat.SHORT);
		
		// This differencer keeps state across calls: fChanges and fStateChange belong to the
		// descriptor between startApproval and endApproval, and they are reset for each
		// descriptor.
		ApprovalDifferencer differ = new ApprovalDifferencer() {
			
			// HTML lines describing due date, name, type and state edits of the current
			// descriptor; if it is non-empty when endApproval runs, one event is fired.
			StringBuilder fChanges= new StringBuilder();
			// True when the latest stateChanged call moved the descriptor to a non-pending state;
			// endApproval uses it to choose a state title instead of a generic changed title.
			boolean fStateChange;
			
			// A whole new descriptor; it is only reported when it already holds approvals, because
			// its approvers are the event's recipients. Unlike approverAdded, no ADDED type marker
			// is set.
			@Override
			void addedApproval(IApprovals newApprovals, IApprovalDescriptor ad) {
				List<IApproval> approvals = newApprovals.getContents(ad);
				if (approvals.size() > 0) {
					// Title arguments are the approval type display name, the HTML-escaped
					// descriptor name and the work item id.
					String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_TITLE"), getApprovalTypeName(ad, lc), //$NON-NLS-1$
						new Object[] { getName(ad), new Integer(newWorkitem.getId()) });
					StringBuilder description= new StringBuilder();
					description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
					description.append("\n<br />"); //$NON-NLS-1$
					fillWorkItemName(workItemCommon, description, newWorkitem, lc);
					description.append("\n<br />"); //$NON-NLS-1$
					fillDueDate(description, ad, lc, dateFormat);
					fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, approvals, null, Recipients.DEFAULT, "http://galbenia.net/ns/cm#mention/request", skipMail); //$NON-NLS-1$
				}
			}
			
			// A deleted descriptor is reported only while its cumulative state is pending.
			// Deleting one that was already approved or rejected produces no event. Recipients are
			// the approvers from the old approvals.
			@Override
			void removedApproval(IApprovals oldApprovals, IApprovalDescriptor ad) {
				List<IApproval> approvals = oldApprovals.getContents(ad);
				if (approvals.size() > 0) {
					if (WorkItemApprovals.PENDING_STATE.getIdentifier().equals(ad.getCumulativeStateIdentifier())) {
						String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVAL_TITLE"), getApprovalTypeName(ad, lc), //$NON-NLS-1$
								new Object[] { getName(ad), new Integer(newWorkitem.getId()) });
						StringBuilder description= new StringBuilder();
						description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVAL_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
						description.append("\n<br />"); //$NON-NLS-1$
						fillWorkItemName(workItemCommon, description, newWorkitem, lc);
						description.append("\n<br />"); //$NON-NLS-1$
						fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, approvals, null, Recipients.DEFAULT, "http://galbenia.net/ns/cm#mention/cancel", skipMail); //$NON-NLS-1$
					}
				}
			}
			
			// Only the newly added approvals become recipients, so approvers who were already on
			// the descriptor are not notified again; the event is tagged with the ADDED marker.
			@Override
			void approverAdded(IApprovalDescriptor ad, List<IApproval> added) {
				String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_TITLE"), getApprovalTypeName(ad, lc), //$NON-NLS-1$
						new Object[] { getName(ad), new Integer(newWorkitem.getId()) });
				StringBuilder description= new StringBuilder();
				description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad)})); //$NON-NLS-1$
				description.append("\n<br />"); //$NON-NLS-1$
				fillWorkItemName(workItemCommon, description, newWorkitem, lc);
				description.append("\n<br />"); //$NON-NLS-1$
				fillDueDate(description, ad, lc, dateFormat);
				fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, added, APPROVAL_CHANGE_STATEEXTENSION_TYPE_ADDED, Recipients.DEFAULT, "http://galbenia.net/ns/cm#mention/request", skipMail); //$NON-NLS-1$
			}
			
			// Fires two events. The first goes to the removed approvers, with the author cleared.
			// The second summarizes the removal count; for example, removing 2 approvers puts 2 in
			// its title and description. It uses AUTHOR, which sets no contributors and carries no
			// activity verb.
			@Override
			void approverRemoved(IApprovalDescriptor ad, List<IApproval> removed) {
				String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_TITLE"), getApprovalTypeName(ad, lc), //$NON-NLS-1$
						new Object[] { getName(ad), new Integer(newWorkitem.getId()) });
				StringBuilder description= new StringBuilder();
				description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
				description.append("\n<br />"); //$NON-NLS-1$
				fillWorkItemName(workItemCommon, description, newWorkitem, lc);
				description.append("\n<br />"); //$NON-NLS-1$
				fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, removed, APPROVAL_CHANGE_STATEEXTENSION_TYPE_REMOVED, Recipients.CONTRIBUTORS, "http://galbenia.net/ns/cm#mention/cancel", skipMail); //$NON-NLS-1$
				
				title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_MODIFIER_TITLE"), new Integer(removed.size()), //$NON-NLS-1$
						new Object[] { getApprovalTypeName(ad, lc), getName(ad),  new Integer(newWorkitem.getId()) });
				description= new StringBuilder();
				description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_MODIFIER_DESCRIPTION"), getModifier(modifier), new Object[] {new Integer(removed.size()), getApprovalTypeName(ad, lc), getName(ad)})); //$NON-NLS-1$
				description.append("\n<br />"); //$NON-NLS-1$
				fillWorkItemName(workItemCommon, description, newWorkitem, lc);
				description.append("\n<br />"); //$NON-NLS-1$
				fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, removed, APPROVAL_CHANGE_STATEEXTENSION_TYPE_REMOVED, Recipients.AUTHOR, skipMail);
			}
			
			// Resets the per-descriptor buffer and flag so that one descriptor's edits never
			// appear in the next descriptor's event.
			@Override
			void startApproval(IApprovalDescriptor newDescriptor) {
				fStateChange= false;
				fChanges= new StringBuilder();
			}
			
			// A null timestamp on either side is shown as the localized unset text, so clearing or
			// first setting a due date still produces a line.
			@Override
			void dueDateChanged(IApprovalDescriptor ad, Timestamp oldDueDate, Timestamp newDueDate) {
				String oldDate= oldDueDate != null ? dateFormat.format(oldDueDate)
						: Messages.getString(lc, "ApprovalEventGenerator.UNSET_DUE_DATE"); //$NON-NLS-1$
				String newDate= newDueDate != null ? dateFormat.format(newDueDate)
						: Messages.getString(lc, "ApprovalEventGenerator.UNSET_DUE_DATE"); //$NON-NLS-1$
				fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.DATE_CHANGED"), oldDate, new Object[]{newDate})); //$NON-NLS-1$
				fChanges.append("\n<br />"); //$NON-NLS-1$
			}
			
			// Null names become the unassigned text. Both names are HTML-escaped because the
			// buffer ends up in an HTML description.
			@Override
			void nameChanged(IApprovalDescriptor ad, String oldName, String newName) {
				if (oldName == null)
					oldName= DefaultChangePresentation.getUnassigned(lc);
				if (newName == null)
					newName= DefaultChangePresentation.getUnassigned(lc);
				fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NAME_CHANGED"), (Object)XMLString.createFromPlainText(oldName).getXMLText(), new Object[]{XMLString.createFromPlainText(newName).getXMLText()})); //$NON-NLS-1$
				fChanges.append("\n<br />"); //$NON-NLS-1$
			}
			
			// Appends a line for a type change, with the old and new type names bound into the
			// TYPE_CHANGED message.
			@Override
			void typeChanged(IApprovalDescriptor ad, String oldTypeName, String newTypeName) {
				fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.TYPE_CHANGED"), (Object)oldTypeName, new Object[]{newTypeName})); //$NON-NLS-1$
				fChanges.append("\n<br />"); //$NON-NLS-1$
			}
			
			// A move back to pending sets fStateChange to false and adds nothing. Any other state
			// adds a line with the state's display name, or the raw id when the state is unknown.
			@Override
			void stateChanged(IApprovals newApprovals, IApprovalDescriptor ad, String oldStateId, String newStateId) {
				fStateChange= !WorkItemApprovals.PENDING_STATE.getIdentifier().equals(newStateId);
				if (fStateChange) {
					IApprovalState state= WorkItemApprovals.getState(newStateId);
					String stateName= state != null ?
							state.getDisplayName(lc) : newStateId;
					fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.STATE_CHANGED"), getApprovalTypeName(ad, lc), new Object[]{getName(ad), stateName})).append(" ");  //$NON-NLS-1$//$NON-NLS-2$
					fillWorkItemName(workItemCommon, fChanges, newWorkitem, lc);
					fChanges.append("\n<br />"); //$NON-NLS-1$
					// For a rejection, the names of the approvers whose own approval is rejected
					// are listed. If resolving them fails, the list is dropped, but the state line
					// stays.
					if (WorkItemApprovals.REJECTED_STATE.getIdentifier().equals(newStateId)) {
						List<IApproval> approvals = newApprovals.getContents(ad);
						List<IApproval> rejectedApprovals = new ArrayList<IApproval>();
						Iterator<IApproval> iter = approvals.iterator();
						while (iter.hasNext()) {
							IApproval next = iter.next();
							if (WorkItemApprovals.REJECTED_STATE.getIdentifier().equals(next.getStateIdentifier())) {
								rejectedApprovals.add(next);
							}
						}
						try {
							List<IContributor> resolveContributors = ApprovalChangePresentation.resolveContributors(auditableServer, rejectedApprovals);
							if (resolveContributors.size() > 0) {
								fChanges.append(Messages.getString(lc, "ApprovalEventGenerator.REJECTED_BY")); //$NON-NLS-1$
								fChanges.append("\n<br />"); //$NON-NLS-1$
								Iterator<IContributor> iter2 = resolveContributors.iterator();
								while (iter2.hasNext()) {
									IContributor c = iter2.next();
									fChanges.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(XMLString.createFromPlainText(c.getName()).getXMLText()).append("\n<br />");  //$NON-NLS-1$//$NON-NLS-2$
								}
							}
						} catch (TeamRepositoryException e) {
							// ignore
						}
					}
				}
			}
			
			// Fires only when at least one edit was buffered. Recipients are all approvals
			// currently on the descriptor.
			@Override
			void endApproval(IApprovalDescriptor oldDescriptor, IApprovalDescriptor newDescriptor, List<IApproval> newContents) {
				if (fChanges.length() > 0) {
					StringBuilder description= new StringBuilder();
					String title;
					// For non-state edits, the description opens with a line crediting the
					// modifier by escaped name, without the mail link that getModifier adds.
					if (!fStateChange) {
						title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.HAS_BEEN_CHANGED"), getApprovalTypeName(newDescriptor, lc), new Object[] { getName(newDescriptor), new Integer(newWorkitem.getId()) }); //$NON-NLS-1$
						description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.CHANGED_REQUEST_FOR"), (Object)XMLString.createFromPlainText(modifier.getName()).getXMLText(), new Object[]{getApprovalTypeName(oldDescriptor, lc), getName(oldDescriptor)})); //$NON-NLS-1$
						description.append("\n<br />"); //$NON-NLS-1$
					} else {
						// The state title uses the descriptor's cumulative state, not necessarily
						// the state passed to stateChanged.
						String stateName= WorkItemApprovals.getState(newDescriptor.getCumulativeStateIdentifier()).getDisplayName(lc);
						title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.STATE_HAS_BEEN_CHANGED"), getApprovalTypeName(newDescriptor, lc), new Object[] { getName(newDescriptor), stateName, new Integer(newWorkitem.getId()) }); //$NON-NLS-1$
					}
					description.append(fChanges.toString());
					fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), newDescriptor, null, newContents, null, Recipients.DEFAULT, skipMail);
				}
			}
		};
		// The callbacks rely on startApproval resetting the buffer before each descriptor's edits
		// and on endApproval flushing them afterwards.
		differ.diff(oldWorkItem, newWorkitem, isCreation, lc);
	}

	/**
	 * Escapes the descriptor name so it can be embedded in HTML titles and descriptions.
	 */
	static String getName(IApprovalDescriptor d) {
		return XMLString.createFromPlainText(d.getName()).getXMLText();
	}

	/**
	 * The caller supplies title, description and event time. The event goes to the approvers with
	 * the author cleared, mail is not skipped, and neither a type marker nor an activity verb is
	 * set.
	 */
	static void fireOverdueApprovalChangeEvent(final IChangeEventService changeService, final IWorkItemRepositoryService workItemRepositoryService,
			final IWorkItem newWorkitem, String title, String description, final IApprovalDescriptor newDescriptor, Timestamp time, final List<IApproval> approvals) {
		ApprovalEventGenerator.fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title,
				description, newDescriptor, time, approvals, null, Recipients.CONTRIBUTORS, false);
	}

	/**
	 * Convenience overload for events that carry no activity verb.
	 */
	private static void fireApprovalChangeEvent(final IChangeEventService changeService, IWorkItemRepositoryService workItemRepositoryService,
			final IWorkItem newWorkitem, String title, String description, final IApprovalDescriptor newDescriptor, Timestamp time, final List<IApproval> approvals, String type, Recipients recipients, boolean skipMail) {
		fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title,
				description, newDescriptor, time, approvals, type, recipients, null, skipMail);
	}


	/**
	 * Collects the approver handle of each approval, one per approval, in list order. A repository
	 * failure during save is logged and not rethrown, so the caller continues with its remaining
	 * events.
	 */
	private static void fireApprovalChangeEvent(final IChangeEventService changeService,
			final IWorkItemRepositoryService workItemRepositoryService,
			final IWorkItem newWorkitem,
			String title,
			String description,
			final IApprovalDescriptor newDescriptor,
			Timestamp time,
			final List<IApproval> approvals,
			String type,
			Recipients recipients,
			String activityStreamVerb,
			boolean skipMail) {
		final List<IContributorHandle> contributorHandles= new ArrayList<IContributorHandle>();
		for (IApproval approval : approvals) {
			contributorHandles.add(approval.getApprover());
		}
		try {
			// The descriptor name becomes the event key, which is used for the approval name and
			// activity target extensions.
			fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title.toString(), description.toString(), newDescriptor.getName(), time, contributorHandles, type,
					recipients, activityStreamVerb, skipMail);
		} catch (TeamRepositoryException e) {
			fgLogger.error(Messages.getServerString("ApprovalEventGenerator.ERROR_SAVING_APPROVAL_CHANGE_EVENT"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Builds and saves one change event, returning it, or returns null when the description is
	 * empty or there are no approver handles.
	 */
	private static IChangeEvent fireApprovalChangeEvent(IChangeEventService changeService,
			IWorkItemRepositoryService workItemRepositoryService,
			IWorkItem workitem,
			String title,
			String description,
			String key,
			Timestamp time,
			List<IContributorHandle> contributorHandles,
			String type,
			Recipients recipients,
			String activityStreamVerb,
			boolean skipMail) throws TeamRepositoryException {
		// nothing to report without a description or without approvers
		if (description.length() != 0 && !contributorHandles.isEmpty()) {
			IChangeEvent changeEvent= IChangeEvent.FACTORY.newInstance(workitem);
			// The flag is stored as the string true or false, and the category groups these events
			// as approval changes.
			changeEvent.setStringExtension("skip_mail", Boolean.toString(skipMail)); //$NON-NLS-1$
			changeEvent.setCategory("com.ibm.team.feeds.approvalChange"); //$NON-NLS-1$
			if (key != null) {
				// String extensions are shortened to at most 250 characters before they are
				// stored.
				changeEvent.setStringExtension("com.ibm.team.workitem.approvalname", Utils.shorten(key, 250)); //$NON-NLS-1$
			}
			if (type != null) {
				changeEvent.setStringExtension(APPROVAL_CHANGE_STATEEXTENSION_TYPE_KEY, Utils.shorten(type, 250));
			}
			// An explicit time, as supplied for overdue events, wins; otherwise the event takes
			// the work item's modified time, which requires the work item to be an Auditable.
			if (time != null) {
				workItemRepositoryService.setChangeEventModifiedTime(changeEvent, time);
			} else {
				workItemRepositoryService.setChangeEventModifiedTime(changeEvent, ((Auditable) workitem).getModified());
			}
			// The activity verb and its target, the approval name, are written only when a verb
			// was supplied; the AUTHOR path and the overdue path pass none.
			if (activityStreamVerb != null) {
				changeEvent.setStringExtension("activityType", activityStreamVerb); //$NON-NLS-1$
				changeEvent.setStringExtension("target", Utils.shorten(key, 250)); //$NON-NLS-1$
			}
			changeEvent.setContextId(workitem.getContextId());
			changeEvent.setTitle(title);
			changeEvent.setDescription(description);
			// DEFAULT sets the approvers and keeps the author. CONTRIBUTORS sets the approvers and
			// clears the author. AUTHOR sets neither, so only the author already on the event
			// remains.
			switch (recipients) {
				case DEFAULT:
					changeEvent.setContributors(contributorHandles);
					break;
				case CONTRIBUTORS:
					changeEvent.setContributors(contributorHandles);
					changeEvent.setAuthor(null);
					break;
				default:
					break;
			}
			changeService.save(changeEvent);
			return changeEvent;
		}
		return null;
	}

	/**
	 * Returns a mailto link with the escaped address and name when the modifier has an email
	 * address, and otherwise only the escaped name.
	 */
	private static String getModifier(IContributor modifier) {
		String email= modifier.getEmailAddress();
		if (email != null) {
			return NLS.bind("<a href=\"mailto:{0}\">{1}</a>", XMLString.createFromPlainText(email).getXMLText(), new Object[] { XMLString.createFromPlainText(modifier.getName()).getXMLText() }); //$NON-NLS-1$
		}
		return XMLString.createFromPlainText(modifier.getName()).getXMLText();
	}

	/**
	 * Appends nothing when the descriptor has no due date, so descriptions for undated approvals
	 * have no due date line.
	 */
	private static void fillDueDate(StringBuilder buffer,
			IApprovalDescriptor ad, LocalizationContext lc, DateFormat formatter) {
		Timestamp dueDate = ad.getDueDate();
		if (dueDate != null) {
			buffer.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.DUE_DATE_IS"), formatter.format(dueDate), new Object[0])); //$NON-NLS-1$
			buffer.append("\n<br />"); //$NON-NLS-1$
		}
	}

	/**
	 * Looks up the approval type registered for the descriptor's type identifier and returns its
	 * localized display name.
	 */
	private static String getApprovalTypeName(IApprovalDescriptor ad, LocalizationContext lc) {
		return WorkItemApprovals.getType(ad.getTypeIdentifier()).getDisplayName(lc);
	}

	/**
	 * Writes a bold line with the work item type, id and HTML summary. If the type lookup fails or
	 * finds nothing, the type name is left empty and the line is still written.
	 */
	private static void fillWorkItemName(IWorkItemCommon workItemCommon, StringBuilder buffer, IWorkItem workitem, LocalizationContext lc) {
		buffer.append("<b>"); //$NON-NLS-1$
		String workItemType = workitem.getWorkItemType();
		IWorkItemType itemType = null;
		try {
			itemType = workItemCommon.findWorkItemType(workitem.getProjectArea(), workItemType, null);
		} catch (TeamRepositoryException e) {
			// ignore
		}
		String typeDisplayName = itemType != null ? itemType.getDisplayName() : ""; //$NON-NLS-1$
		buffer.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.WORKITEM_NAME"), XMLString.createFromPlainText(typeDisplayName).getXMLText(), new Object[]{workitem.getId(), workitem.getHTMLSummary().getXMLText()})); //$NON-NLS-1$
		buffer.append("</b>");  //$NON-NLS-1$
	}
	
	/**
	 * Selects which people the switch in the core fireApprovalChangeEvent puts on an event.
	 */
	enum Recipients {
		/**
		 * Recipients are the default recipients
		 */
		DEFAULT,
		
		/**
		 * Recipients are the approvers
		 */
		CONTRIBUTORS,
		
		/**
		 * Recipients are only the author
		 */
		AUTHOR;
	}
}
