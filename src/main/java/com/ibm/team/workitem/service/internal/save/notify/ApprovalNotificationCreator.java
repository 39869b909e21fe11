/*
 * Builds the email notification for a change to a work item's approvals. It decides who receives
 * the mail and supplies the template data for each recipient. The constructor is private, so
 * instances come from the two factory methods. newInstance fills the old state, the modifier and
 * the wrappers from the change event through init, while newTestInstance makes a change event
 * stamped with the current time and builds placeholder title and description text itself.
 * computeRecipients picks the event's contributors and, for some changes, the work item owner,
 * then getTemplateEvaluationContextForRecipient joins the shared wrappers with a wrapper for each
 * recipient.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.mailconfig.WorkItemRelationship;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.ContributorWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.HTMLAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.IAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.StringAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemTemplateEvaluationContext;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemWrapper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;

public class ApprovalNotificationCreator extends AbstractNotificationCreator {

	/**
	 * State of the work item before this change, taken from getOldState; when it is null,
	 * computeRecipients never considers the owner.
	 */
	private IWorkItem fOldWorkItemState;
	/**
	 * Contributor who made the change; any candidate with the same item id counts as MODIFIER, so
	 * that candidate's receiveOwnChanges setting decides whether they get mail.
	 */
	private IContributor fModifier;
	private WorkItemWrapper fWorkItemWrapper;
	/**
	 * Wrapped as HTML by init but as a plain string by newTestInstance; both title and description
	 * wrappers are shared by every recipient's template context.
	 */
	private IAttributeWrapper fApprovalTitleWrapper;
	private IAttributeWrapper fApprovalDescriptionWrapper;

	private ApprovalNotificationCreator(IChangeEvent changeEvent, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		super(changeEvent, workItemServer, repositoryItemService);
	}
	
	/**
	 * Prepare the instance for use, throwing an exception if anything goes wrong. 
	 * @param changeEvent
	 * @param workItemServer
	 * @param repositoryItemService
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static ApprovalNotificationCreator newInstance(IChangeEvent changeEvent, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		// The constructor only hands the services to the superclass; init must run before the
		// instance is used, and any fetch failure in it propagates to the caller.
		ApprovalNotificationCreator instance = new ApprovalNotificationCreator(changeEvent, workItemServer, repositoryItemService);
		instance.init();
		return instance;
	}
	
	/**
	 * Prepare a test instance for use, throwing an exception if anything goes wrong. 
	 * @param workItem
	 * @param workItemServer
	 * @param repositoryItemService
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static ApprovalNotificationCreator newTestInstance(IWorkItemHandle workItem, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {	
		// The synthetic event only carries a time and the work item, so the title and description
		// are built here instead of being read from the event by init.
		ChangeEvent changeEvent = RepositoryFactory.eINSTANCE.createChangeEvent();
		changeEvent.setTime(new Timestamp(new Date().getTime()));
		changeEvent.setItem(workItem);
	
		ApprovalNotificationCreator testInstance = new ApprovalNotificationCreator(changeEvent, workItemServer, repositoryItemService);
		// Built before the description because the description reads the work item type from this
		// wrapper.
		testInstance.fWorkItemWrapper = new WorkItemWrapper(testInstance.getTemplateEncodingContext(), testInstance.getNewWorkItemState(), workItemServer, repositoryItemService);	
		// The work item id is bound into the placeholder title message.
		String approvalTitle = NLS.bind(Messages.getString(null, "ApprovalNotificationCreator.APPROVAL_TITLE_PLACE_HOLDER"), Integer.valueOf(testInstance.getNewWorkItemState().getId())); //$NON-NLS-1$
		// The text is the placeholder message, then raw type, a space, the id, a colon and the
		// plain-text summary; for work item 42 of raw type "defect" with summary "Crash" it ends
		// in "defect 42: Crash".
		StringBuilder approvalDescription = new StringBuilder(); 
		approvalDescription.append(Messages.getString(null, "ApprovalNotificationCreator.APPROVAL_DESCRIPTION_PLACE_HOLDER")); //$NON-NLS-1$
		approvalDescription.append(testInstance.fWorkItemWrapper.getType().getRaw());
		approvalDescription.append(" "); //$NON-NLS-1$
		approvalDescription.append(testInstance.getNewWorkItemState().getId());
		approvalDescription.append(": "); //$NON-NLS-1$
		approvalDescription.append(testInstance.getNewWorkItemState().getHTMLSummary().getPlainText());
		testInstance.fApprovalDescriptionWrapper = new HTMLAttributeWrapper(testInstance.getTemplateEncodingContext(), approvalDescription.toString());
		testInstance.fApprovalTitleWrapper = new StringAttributeWrapper(testInstance.getTemplateEncodingContext(), approvalTitle);
		return testInstance;
	}

	private void init() throws  TeamRepositoryException {
		fOldWorkItemState = getOldState();
		// Resolves the event's modifier handle to a full contributor item; computeRecipients
		// compares every candidate against this item by item id.
		fModifier = (IContributor) getRepositoryItemService().fetchItem(getChangeEvent().getModifiedBy(), ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
		
		fWorkItemWrapper = new WorkItemWrapper(getTemplateEncodingContext(), getNewWorkItemState(), getWorkItemServer(), getRepositoryItemService());
		// The description and the title are both XML text (ApprovalEventGenerator escapes the
		// approval's name in them), so both are wrapped as HTML.
		fApprovalDescriptionWrapper = new HTMLAttributeWrapper(getTemplateEncodingContext(), getChangeEvent().getDescription());
		fApprovalTitleWrapper = new HTMLAttributeWrapper(getTemplateEncodingContext(), getChangeEvent().getTitle());
	}
	
	/**
	 * Compute the recipients. 
	 * @param itemReadPermissionChecker
	 * @param log
	 * @return a list of recipients who should receive this approval change notification.
	 * @throws TeamRepositoryException
	 */
	@Override
	public Set<Recipient> computeRecipients(ItemReadPermissionChecker itemReadPermissionChecker, Log log) throws TeamRepositoryException {
		// Whether a recipient is actually added is left to addToSetIfValid; a candidate that
		// appears twice is kept once if the Recipient values are equal.
		Set<Recipient> recipients = new HashSet<Recipient>();
		
		// A failure while handling one contributor is logged when a log is given and skipped, so
		// the remaining contributors are still processed.
		for (IContributorHandle contribHandle : getChangeEvent().getContributors()) {
			try {
				IContributor contributor = resolveContributor(contribHandle);
				// The relation only matters to shouldReceiveApprovalMail, where MODIFIER
				// additionally requires receiveOwnChanges.
				WorkItemRelationship relation = contributor.sameItemId(fModifier) ? WorkItemRelationship.MODIFIER : WorkItemRelationship.SUBSCRIBER;
				
				if (shouldReceiveApprovalMail(contributor, relation)) {
					// A candidate is added only if they can read the new state of the work item.
					if (itemReadPermissionChecker.hasPermissions(contributor, getNewWorkItemState())) {
						// Mail format follows each contributor's preference through useHtmlFormat.
						Recipient recipient = Recipient.createFromContributor(contributor, Recipient.Relation.UNKNOWN, useHtmlFormat(contributor));
						recipient.addToSetIfValid(recipients);
					}
				}			
			} catch (TeamRepositoryException e) {
				if (log != null) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		//Check if the work item's owner has to receive the email because the cumulative state of an approval changed.
		String changeType = getChangeEvent().getStringExtension("com.ibm.team.workitem.approvalchange.type"); //$NON-NLS-1$
		// For added or removed approvals only the event's contributors are notified; any other
		// value, including a missing extension that reads as null, goes on to the owner check.
		if ("com.ibm.team.workitem.approvalchange.type.added".equals(changeType) || //$NON-NLS-1$
				"com.ibm.team.workitem.approvalchange.type.removed".equals(changeType)) { //$NON-NLS-1$
			return recipients;
		}
		
		// Without an old state nothing can be compared, so only the contributors found above are
		// returned.
		if (fOldWorkItemState != null) {
			boolean cumulativeApprovalChange = false;
			// The owner is resolved outside the try block, so a failure here leaves
			// computeRecipients with the exception instead of being logged.
			IContributor owner = resolveContributor(getNewWorkItemState().getOwner());
			IApprovals approvals = getNewWorkItemState().getApprovals();
			IApprovals oldApprovals = fOldWorkItemState.getApprovals();
			if (approvals != null && oldApprovals != null) {
				List<IApprovalDescriptor> approvalDescriptors = approvals.getDescriptors();
				List<IApprovalDescriptor> oldDescriptors = oldApprovals.getDescriptors();
				// Descriptors are compared position by position only when both lists have the same
				// size; a change in count leaves cumulativeApprovalChange false. Example: old
				// states [pending, approved] and new [approved, approved] differ at index 0, so
				// the flag becomes true.
				if ( approvalDescriptors.size() == oldDescriptors.size())
					for ( int i = 0; i < approvalDescriptors.size(); i++) {
						IApprovalDescriptor approvalDescriptor = approvalDescriptors.get(i);
						IApprovalDescriptor oldDescriptor = oldDescriptors.get(i);
						//Check if the cumulativeStateIdentifier of approval descriptor has changed previous to this change.
						if (!approvalDescriptor.getCumulativeStateIdentifier().equals(oldDescriptor.getCumulativeStateIdentifier())) {
							cumulativeApprovalChange = true;
							break;
						}
					}
			}
			if (cumulativeApprovalChange) {
				try {
					// The owner passes the same mail settings and read permission checks as the
					// contributors, and may already be in the set from the loop above.
					WorkItemRelationship relation = owner.sameItemId(fModifier) ? WorkItemRelationship.MODIFIER : WorkItemRelationship.SUBSCRIBER;
					if (shouldReceiveApprovalMail(owner, relation)) {
						if (itemReadPermissionChecker.hasPermissions(owner, getNewWorkItemState())) {
							Recipient recipient = Recipient.createFromContributor(owner, Recipient.Relation.UNKNOWN, useHtmlFormat(owner));
							recipient.addToSetIfValid(recipients);
						}
					}
				} catch (TeamRepositoryException e) {
					if (log != null) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		
		return recipients;
	}

	@Override
	protected WorkItemTemplateEvaluationContext getTemplateEvaluationContextForRecipient(Recipient recipient) {
		// Only the contributor wrapper differs per recipient; the work item, title and description
		// wrappers are the ones built at creation.
		return WorkItemTemplateEvaluationContext.newApprovalContext(
				fWorkItemWrapper,
				ContributorWrapper.getInstanceFromRecipient(getTemplateEncodingContext(), recipient),
				fApprovalTitleWrapper,
				fApprovalDescriptionWrapper);
	}

	/**
	 * Settings come from the contributor's "approvals" configuration; receiveMails defaults to
	 * true and receiveOwnChanges to false, so a contributor with no settings gets mail about other
	 * people's changes but not about their own.
	 */
	private boolean shouldReceiveApprovalMail(IContributor contributor, WorkItemRelationship rel) throws TeamRepositoryException {
		IMemento approvalsConfig = getContributorConfiguration(contributor, "approvals"); //$NON-NLS-1$
		
		if (!getBoolean(approvalsConfig, "receiveMails", true)) { //$NON-NLS-1$
			return false;
		}else 
		if (rel == WorkItemRelationship.MODIFIER && !getBoolean(approvalsConfig, "receiveOwnChanges", false)) { //$NON-NLS-1$
			return false;
		}
		
		return true;
	}

}
