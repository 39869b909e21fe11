/*
 * Renders an email template against a test request and returns the output as a DTO. The DTO is
 * rebuilt as a TemplateTestInstance, whose template ID selects the notification creator. For the
 * work item change template, the change event further selects creation, change or new-comment
 * output. The recipient contributor is then fetched with a full item profile and wrapped with its
 * relation and HTML flag. The selected creator renders the template through the shared Velocity
 * engine. An unrecognized template ID or change event raises TeamRepositoryException before any
 * fetch happens.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IEmailTemplateService;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplateFactory;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateTestInstance;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateTestDTO;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.VelocityTemplateEngine;

public class EmailTemplateService extends AbstractService implements IEmailTemplateService
{

	@Override
	public MailTemplateEvaluationResultDTO generateOutputForTemplate(MailTemplateTestDTO dto)
			throws TeamRepositoryException
	{
		// All later steps read template ID, work item, modifier, recipient and flags from this
		// instance rather than from the DTO.
		TemplateTestInstance testInstance = TemplateTestInstance.fromDTO(dto);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
		AbstractNotificationCreator notificationCreator = null;
		if (testInstance.getTemplateID().equals(EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGE.getId()))
		{
			// Creation, change and new-comment previews are each built from the work item and the
			// modifier. Any other event type is rejected.
			switch (testInstance.getChangeEvent())
			{
			case WORKITEM_CREATION:
				notificationCreator = WorkItemNotificationCreator.newCreationTestInstance(testInstance.getWorkItem(),
						testInstance.getModifier(), workItemService, repositoryItemService);
				break;
			case WORKITEM_CHANGED:
				notificationCreator = WorkItemNotificationCreator.newChangedTestInstance(testInstance.getWorkItem(),
						testInstance.getModifier(), workItemService, repositoryItemService);
				break;
			case WORKITEM_NEW_COMMENTS:
				notificationCreator = WorkItemNotificationCreator.newCommentsAddedTestInstance(testInstance.getWorkItem(),
						testInstance.getModifier(), workItemService, repositoryItemService);
				break;
			default:
				throw new TeamRepositoryException("Unknown change event type for work item change template"); //$NON-NLS-1$
			}
		}
		else if (testInstance.getTemplateID().equals(EmailTemplateFactory.TemplateDescription.MESSAGES_AT_ME.getId()))
		{
			// The messages-at-me and aggregated-changes previews take the recipient rather than
			// the modifier, and the approval preview takes neither.
			notificationCreator = MessagesAtMeNotificationCreator.newTestInstance(testInstance.getWorkItem(),
					testInstance.getRecipient(), workItemService, repositoryItemService);
		}
		else if (testInstance.getTemplateID().equals(EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGES.getId()))
		{
			notificationCreator = WorkItemNotificationsAggregator.newTestInstance(testInstance.getWorkItem(),
					testInstance.getRecipient(), workItemService, repositoryItemService);
		}
		else if (testInstance.getTemplateID().equals(EmailTemplateFactory.TemplateDescription.APPROVAL.getId()))
		{
			notificationCreator = ApprovalNotificationCreator.newTestInstance(testInstance.getWorkItem(),
					workItemService, repositoryItemService);
		}
		else
		{
			throw new TeamRepositoryException("Unknown template type to test"); //$NON-NLS-1$
		}

		// The recipient is fetched with every contributor property so that
		// Recipient.createFromContributor has full data to build from.
		IContributor cont = (IContributor) repositoryItemService.fetchItem(testInstance.getRecipient(),
				ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
		Recipient recipient = Recipient.createFromContributor(cont, testInstance.getRecipientRelation(),
				testInstance.isHTML());
		// The HTML flag is passed both to the recipient and to the creator, so the rendered body
		// and the recipient settings agree on format.
		return notificationCreator.createTestOutput(testInstance.getTemplate(), VelocityTemplateEngine.getInstance(),
				recipient,
				testInstance.isHTML()).toDTO();
	}

}
