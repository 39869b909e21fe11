package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.IEscapingContext;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemTemplateEvaluationContext;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Merges the notifications of several change events into one, so that a single message covers all
 * of them.
 */
public class WorkItemNotificationsAggregator extends AbstractNotificationCreator {

	private List<WorkItemNotificationCreator> fAggregate = new LinkedList<WorkItemNotificationCreator>();

	private WorkItemNotificationsAggregator(List<IChangeEvent> changeEvents, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		// The last event in the list serves as the event of the aggregate itself; an empty list
		// throws IndexOutOfBoundsException.
		super(changeEvents.get(changeEvents.size() - 1), workItemServer, repositroyItemService);
		for (IChangeEvent changeEvent : changeEvents) {
			fAggregate.add( WorkItemNotificationCreator.newInstance(changeEvent, workItemServer, repositroyItemService) );
		}
	}

	/**
	 * public creation method.
	 * 
	 * @param changeEvents    a list of workitem change events (created, changed, deleted, etc.)
	 * @param workItemServer
	 * @param repositroyItemService
	 * @return a new work item aggregate
	 * @throws TeamRepositoryException
	 */
	public static WorkItemNotificationsAggregator newInstance(List<IChangeEvent> changeEvents, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
		return new WorkItemNotificationsAggregator(changeEvents, workItemServer, repositroyItemService);
	}

	/**
	 * Returns the union of the recipients of every aggregated change; the set removes duplicates
	 * when a recipient takes part in several changes.
	 */
	@Override
	public Set<Recipient> computeRecipients(ItemReadPermissionChecker itemReadPermissionChecker, Log log)
		throws TeamRepositoryException {
	
		Set<Recipient> result = new HashSet<Recipient>();
		IEscapingContext currentEscapingContext = getTemplateEncodingContext().getCurrentEscapingContext();
		LocalizationContext currentLocalizationContext = getTemplateEncodingContext().getCurrentLocalizationContext();
		// Each child creator must first take over the aggregate's escaping and localization
		// contexts, or its part of the message would be encoded or localized differently from the
		// rest.
		for (WorkItemNotificationCreator notification : fAggregate) {
			notification.getTemplateEncodingContext().setEscapingContext(currentEscapingContext);
			notification.getTemplateEncodingContext().setLocalizationContext(currentLocalizationContext);
			result.addAll(notification.computeRecipients(itemReadPermissionChecker, log));
		}
		return result;
	}

	/**
	 * Builds one evaluation context per aggregated change, in event order, and wraps them in a
	 * single aggregate context for the recipient.
	 */
	@Override
	protected WorkItemTemplateEvaluationContext getTemplateEvaluationContextForRecipient(Recipient recipient) {
		List<WorkItemTemplateEvaluationContext> aggregate = new LinkedList<WorkItemTemplateEvaluationContext>();
		IEscapingContext currentEscapingContext = getTemplateEncodingContext().getCurrentEscapingContext();
		LocalizationContext currentLocalizationContext = getTemplateEncodingContext().getCurrentLocalizationContext();
		for (WorkItemNotificationCreator notification : fAggregate) {
			notification.getTemplateEncodingContext().setEscapingContext(currentEscapingContext);
			notification.getTemplateEncodingContext().setLocalizationContext(currentLocalizationContext);
			aggregate.add(notification.getTemplateEvaluationContextForRecipient(recipient));
		}
		return WorkItemTemplateEvaluationContext.newWorkItemAggregateChangesContext(aggregate);
	}

	/**
	 * Creates a test instance for the work item notification mechanism.
	 * A change event for the modification of the work item is created where the specified modifying
	 * contributor is the one who has done it.
	 * 
	 * @param workItem        work item for which the notification transformation is issued
	 * @param modifier        contributor who modified this work item
	 * @param workItemService work item service 
	 * @param repositoryItemService repository item service
	 * @return a new work item notification creator for a changed work item 
	 * @throws TeamRepositoryException
	 */
	public static AbstractNotificationCreator newTestInstance(IWorkItemHandle workItem, IContributorHandle modifier, IWorkItemServer workItemService, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		ChangeEvent changeEvent = RepositoryFactory.eINSTANCE.createChangeEvent();
		changeEvent.setModifiedBy(modifier);
		changeEvent.setTime(new Timestamp(new Date().getTime()));
		changeEvent.setItem(workItem);
		// The constructor's single child is replaced by two identical test instances, so the test
		// output shows an aggregate of more than one change.
		WorkItemNotificationsAggregator result = new WorkItemNotificationsAggregator(Arrays.asList((IChangeEvent)changeEvent), workItemService, repositoryItemService);
		result.fAggregate.clear();
		result.fAggregate.add( WorkItemNotificationCreator.newChangedTestInstance(workItem, modifier, workItemService, repositoryItemService) );
		result.fAggregate.add( WorkItemNotificationCreator.newChangedTestInstance(workItem, modifier, workItemService, repositoryItemService) );
		return result;
	}
	


}
