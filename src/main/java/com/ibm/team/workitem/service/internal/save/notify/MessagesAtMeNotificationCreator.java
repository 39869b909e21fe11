/*
 * Decides who gets mail about a change event and builds each recipient's template context.
 * Recipients come from the event's contributors. A contributor is kept only if their
 * "messagesAtMe" settings allow this mail and they can read the new work item state. Each kept
 * contributor becomes a subscriber-relation Recipient in HTML or plain format. Every per-recipient
 * context reuses one work item wrapper built at construction and renders the event description as
 * HTML. newTestInstance makes a synthetic event whose description is a localized sample message
 * naming the given recipient.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.ContributorRelationWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.ContributorWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.HTMLAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.IAttributeWrapper;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemTemplateEvaluationContext;
import com.ibm.team.workitem.service.internal.emailtemplates.WorkItemWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;

public class MessagesAtMeNotificationCreator extends AbstractNotificationCreator {
  
  
  /**
   * Wrapper around the new work item state. It is created once and passed into every recipient's
   * template context, so rendering for many recipients does not rebuild it.
   */
  private final IAttributeWrapper fWorkItemWrapper;
  
  private MessagesAtMeNotificationCreator(IChangeEvent changeEvent,
      IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
    super(changeEvent, workItemServer, repositroyItemService);
    // This reads the encoding context, the new work item state and both services through
    // base-class getters, so it can only run after the super call has stored the change event and
    // services.
    fWorkItemWrapper = new WorkItemWrapper(getTemplateEncodingContext(), getNewWorkItemState(), 
        getWorkItemServer(), getRepositoryItemService());
  }
  
  public static MessagesAtMeNotificationCreator newInstance(IChangeEvent changeEvent,
      IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
    return new MessagesAtMeNotificationCreator(changeEvent, workItemServer, repositroyItemService);
  }
  
  /**
   * Builds an instance around an event made here rather than a saved change. The event has the
   * current time, the given work item, and a description built from the localized sample message
   * bound to the recipient's user ID.
   */
  public static MessagesAtMeNotificationCreator newTestInstance(IWorkItemHandle workItem,
      IContributorHandle recipientHandle, IWorkItemServer workItemServer, IRepositoryItemService repositroyItemService) throws TeamRepositoryException {
    // The full contributor profile is fetched here only so that the user ID can fill the sample
    // description.
    IContributor recipient = (IContributor) repositroyItemService.fetchItem(recipientHandle, ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
    ChangeEvent changeEvent = RepositoryFactory.eINSTANCE.createChangeEvent();
    changeEvent.setTime(new java.sql.Timestamp(new java.util.Date().getTime()));
    changeEvent.setItem(workItem);
    changeEvent.setDescription(NLS.bind(Messages.getString(null, "MessagesAtMeNotificationCreator.SAMPLE_MESSAGE"), recipient.getUserId())); //$NON-NLS-1$
    MessagesAtMeNotificationCreator testInstance = new MessagesAtMeNotificationCreator(changeEvent, workItemServer, repositroyItemService);
    return testInstance;
  }

  
  /**
   * Builds the recipient set from the event's contributor handles, fetched together in one call.
   * Errors from a single contributor's checks are caught and logged, so the remaining contributors
   * are still processed. The log argument may be null, in which case those errors are dropped
   * silently. An empty contributor list returns an empty set without fetching anything.
   */
  public Set<Recipient> computeRecipients(ItemReadPermissionChecker itemReadPermissionChecker, Log log) throws TeamRepositoryException {
    Set<Recipient> recipients = new HashSet<Recipient>();
    List<IContributorHandle> contributors = getChangeEvent().getContributors();
    if (!contributors.isEmpty()) {
      IContributorHandle [] handles = contributors.toArray(new IContributorHandle[getChangeEvent().getContributors().size()]);
      // The handles are fetched with the COMPLETE profile, so settings and identity are available
      // for the checks below.
      IItem[] items = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
      for (IItem item : items) {
        try {
          // Fetched entries that are not contributors, null entries included, fail this test and
          // are skipped.
          if (item instanceof IContributor) {
            IContributor user = (IContributor) item;
            if (shouldReceiveMessageAtMeMail(user)){
              // Read permission is checked against the new work item state, so a user who cannot
              // see the item after the change gets no mail.
              if (itemReadPermissionChecker.hasPermissions(user, getNewWorkItemState())){
                // addToSetIfValid may leave an invalid recipient out, and the HashSet absorbs
                // duplicates.
                Recipient.createFromContributor(user, Recipient.Relation.SUBSCRIBER, useHtmlFormat(user)).addToSetIfValid(recipients);
              }
            }
          }
        } catch (TeamRepositoryException e) {
          // Any TeamRepositoryException from the settings lookup or the permission check for this
          // user ends here, and the loop moves on.
          if (log != null){
            log.error(e.getMessage(), e);
          }
        }        
      }      
    }
    return recipients;
  }
  
  /**
   * The description is parsed as XML text, so markup in the change description is rendered as HTML
   * rather than escaped.
   */
  protected WorkItemTemplateEvaluationContext getTemplateEvaluationContextForRecipient(Recipient recipient){
    return WorkItemTemplateEvaluationContext.newMessagesAtMeContext(
        fWorkItemWrapper, 
        new HTMLAttributeWrapper(getTemplateEncodingContext(), XMLString.createFromXMLText(getChangeEvent().getDescription())),
        ContributorWrapper.getInstanceFromRecipient(getTemplateEncodingContext(), recipient),
        new ContributorRelationWrapper(getTemplateEncodingContext(), recipient.getRelation().getIdentifier()));
  }
  
  private boolean shouldReceiveMessageAtMeMail(IContributor contributor) throws TeamRepositoryException{
    IMemento messagesAtMeConfig = getContributorConfiguration(contributor, "messagesAtMe"); //$NON-NLS-1$
    // The third argument is true, and it is used as the default, so contributors get this mail
    // unless their configuration turns it off.
    return getBoolean(messagesAtMeConfig, "mailMessagesAtMe", true);  //$NON-NLS-1$
  }
}
