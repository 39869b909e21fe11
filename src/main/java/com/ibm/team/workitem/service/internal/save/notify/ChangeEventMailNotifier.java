package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplate;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplateFactory;
import com.ibm.team.workitem.common.internal.emailtemplates.MailMessage;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.VelocityTemplateEngine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;

/**
 * End-to-end e-mail processing task. This class will send an e-mail to
 * everyone associated to a work item change. It uses change events to determine
 * which changes occurred on work items.
 */
public class ChangeEventMailNotifier {

	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
	
	public static final String SENTINEL_LATCH_CATEGORY = "sentinel.latch"; //$NON-NLS-1$
	public static final String SENTINEL_CATEGORY = "sentinel"; //$NON-NLS-1$
	public static final String SENTINEL_NS = "http://sentinel.changeevent"; //$NON-NLS-1$	
	
	private static final SimpleDateFormat LOGDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); //$NON-NLS-1$
	private static final String[] WORKITEM_FULLPROFILE = ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE).getPropertiesArray();
	
	private boolean fAlreadyWarned;
	private Map<UUID, List<EmailTemplate>> fTemplateCache;
	private Log fLog;
	private MailServiceProvider fMailServiceProvider;
	private boolean fAggregate;
	
	private ChangeEventMailNotifierContext fContext;
	private ChangeEventResolver fChangeEventReslover;

	public ChangeEventMailNotifier(MailServiceProvider serviceProvider, ChangeEventMailNotifierContext context, Log log) {
		this.fMailServiceProvider = serviceProvider;
		this.fContext = context;
		this.fLog = log;
		// The warned flag comes in through the context and goes back out in the return value, so
		// the caller must pass it back to have the warning logged only once across runs.
		this.fAlreadyWarned = context.alreadyWarned;
		this.fAggregate = context.aggregateMails;
		this.fTemplateCache = new HashMap<UUID, List<EmailTemplate>>();
	}

	/**
	 * Returns the number of milliseconds after wich failed notifications should
	 * be removed. 10 Hours = 36000000
	 */
	protected long getFailedNotificationExpirationTimeout() {
		return 36000000;
	}
	
	/**
	 * The maximum number of failed notifications that need to be remembered. If
	 * this number is exceeded, the excess notifications are removed.
	 */
	protected int getMaxFailedNotificationsQueueSize() {
		return 100;
	}

	/**
	 * Maximum number of failed e-mail notifications per task
	 * invocation.
	 */
	protected int getMaxFailedEmailAttmeptsPerInvocation() {
		return 30;
	}
	
	public ChangeEventMailNotifierReturnValue runTask() {
		return runTask(new Timestamp(System.currentTimeMillis()));
	}
	
	/**
	 * The method processes changes events from the database from the last run
	 * (in the form of a latch) up to the current time. If an email cannot be
	 * sent, this will be added as a sentinel.
	 */
	public ChangeEventMailNotifierReturnValue runTask(Timestamp processEventsUntil) {
		Timestamp lastSentinelLatch = null;
		Timestamp newSentinelLatch = null;
		try {
			lastSentinelLatch = retrieveLastSentinelLatch();

			if (lastSentinelLatch != null) {
				fLog.debug("Last sentinel latch: '" + LOGDATEFORMAT.format(lastSentinelLatch) + "'."); //$NON-NLS-1$ //$NON-NLS-2$
				// Also entered when debug logging is on, so message content is logged even with
				// mail disabled; sendMail checks isMailEnabled again before sending anything.
				if (fMailServiceProvider.getMailerService().isMailEnabled() || fLog.isDebugEnabled()) { 
					fLog.debug("Mailer service is enabled."); //$NON-NLS-1$
					processSentinels();

					fLog.debug("Searching for change events from '" + LOGDATEFORMAT.format(lastSentinelLatch) + "' to '" + LOGDATEFORMAT.format(processEventsUntil) + "'."); //$NON-NLS-1$ //$NON-NLS-2$
					List<IChangeEvent> resolvedChangeEvents = retrieveChangeEvents(lastSentinelLatch, processEventsUntil);
					newSentinelLatch = processChangeEvents(resolvedChangeEvents);
				} else {
					if (!fAlreadyWarned) {
						fLog.warn(Messages.getServerString("ChangeEventMailNotifier.EMAIL_DISABLED")); //$NON-NLS-1$
						fAlreadyWarned = true; 
					}
				}
			} else {
				// this is the first invocation of this task, set new sentinel to current time
				newSentinelLatch = new Timestamp(System.currentTimeMillis());
			}
		} catch (Throwable e) {
           fLog.error(Messages.getServerString("ChangeEventMailNotifier.ERROR_ON_SENDING_EMAIL"), e); //$NON-NLS-1$
		} finally {
			// Always try to update the sentinels. If this fails, this will lead to a lot of false e-mails in the future,
			// because change events that have already been e-mailed may be e-mailed again if the problem did not go away.
			if (newSentinelLatch != null && !newSentinelLatch.equals(lastSentinelLatch)) {
				try {
					updateSentinelLatch(newSentinelLatch);
				} catch (TeamRepositoryException e) {
					fLog.error(e.getMessage(), e);
				}
			}
		}
		
		ChangeEventMailNotifierReturnValue returnValue = new ChangeEventMailNotifierReturnValue();
		returnValue.warned = fAlreadyWarned;
		return returnValue;
	}

	protected List<IChangeEvent> retrieveChangeEvents(Timestamp lastSentinelLatch, Timestamp currentTime) throws TeamRepositoryException {
		QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.changeEventsByTimeRangeExclusiveAndType(fContext.auditableServer, lastSentinelLatch,currentTime, IWorkItem.ITEM_TYPE);
		List<IChangeEvent> resolvedChangeEvents = getChangeEventResolver().resolveHandles(changesIter);
		fLog.debug("Found (" + resolvedChangeEvents.size() + ") change events."); //$NON-NLS-1$ //$NON-NLS-2$
		return resolvedChangeEvents;
	}

	/**
	 * Process the list of change events.
	 * Please note that not all change events will be e-mailed individually,
	 * as they will be send in groups.<p>
	 *
	 * @param resolvedChangeEvents list of events to be processed
	 * @return the Timestamp of the last processed event
	 * @throws TeamRepositoryException
	 */
	private Timestamp processChangeEvents(List<IChangeEvent> resolvedChangeEvents) throws TeamRepositoryException {
		int sentEmailCount = 0;
		
		// Stays null if every group is skipped, and then the latch is left unchanged.
		Timestamp latestProcessedDate = null;
		int remainingFailedAttempts = getMaxFailedEmailAttmeptsPerInvocation();
		Collection<List<IChangeEvent>> partitionedChangeEvents = partitionChangeEvents(resolvedChangeEvents);
		for (List<IChangeEvent> eventsList : partitionedChangeEvents) {
			// The last event of a group is the last one added for that item, and it decides the
			// title, the date and the skip_mail flag.
			IChangeEvent event = (IChangeEvent) eventsList.get(eventsList.size()-1);
			String title = event.getTitle();
			
			// Skip change events without a title
			if (title == null || title.isEmpty()) {
				continue;
			}
			
			try {
				//the last element in a list of same item changes is the latest giving us the latest relevant date
				latestProcessedDate = new Timestamp(event.modified().getTime());
				
				processSingleChangeEvent(eventsList);
				
				// Counts change events, not mails sent.
				sentEmailCount += eventsList.size();
			} catch (ItemNotFoundException infe) {
	            fLog.error(Messages.getServerString("ChangeEventMailNotifier.NO_WORKITEM_STATE_FOR_CHANGE_EVENT"), infe); //$NON-NLS-1$
			} catch (Throwable e) {
				// we cannot fail as other change events have to be processed, as well
				reportFailedReportNotification(e, eventsList);
				addSentinel(eventsList);
				remainingFailedAttempts--;
				// Once 30 groups have failed, the remaining groups are not processed in this run.
				// The latch stops at the last attempted group, so they are queried again next
				// time.
				if (remainingFailedAttempts == 0) {
					fLog.debug("The MAX of " + getMaxFailedEmailAttmeptsPerInvocation() + " failed email attemptes was reached. Cancleing the task execution."); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
			}
		}
		
		fLog.debug("Sent (" + sentEmailCount + ") notification emails."); //$NON-NLS-1$ //$NON-NLS-2$
		return latestProcessedDate;
	}
	
	private Collection<List<IChangeEvent>> partitionChangeEvents(List<IChangeEvent> resolvedChangeEvents) {
        // we can only aggregate change events for the same item
        Map<UUID,List<IChangeEvent>> workItemChanges = new LinkedHashMap<UUID, List<IChangeEvent>>();
        for (IChangeEvent event : resolvedChangeEvents) {
            // only aggregate change history events if we should aggregate mails
            if ("com.ibm.team.feeds.workItemChange".equals(event.getCategory()) && fAggregate) { //$NON-NLS-1$
                UUID key = event.getItem().getItemId();
                // Removing and re-putting moves the key to the end of the LinkedHashMap. Groups
                // are then ordered by their most recently added event, which keeps
                // latestProcessedDate in processChangeEvents from going backwards. For events A1,
                // B1, A2 the groups come out as [B1], [A1, A2].
                List<IChangeEvent> itemChanges = workItemChanges.remove(key);
                if (itemChanges == null) {
                    itemChanges = new LinkedList<IChangeEvent>();
                }
                itemChanges.add(event);
                workItemChanges.put(key, itemChanges);
            } else {
                // Arrays.asList gives a fixed-size list. Only aggregated groups use a LinkedList.
                workItemChanges.put(event.getItemId(), Arrays.asList(new IChangeEvent[] { event })); 
            }
        }
        return workItemChanges.values();
    }

	protected void processSingleChangeEvent(List<IChangeEvent> events) throws TeamRepositoryException {
	    IChangeEvent event = events.get(events.size()-1);
		// skip changes have an extension property
		boolean skipMail = Boolean.parseBoolean(event.getStringExtension("skip_mail")); //$NON-NLS-1$
		if (skipMail) {
			return;
		}

		IItemHandle item = event.getItem();
		// Change events for items other than work items send nothing but still count as processed.
		if (item instanceof IWorkItemHandle) {
		    IWorkItem workItem = (IWorkItem) fContext.repositoryItemService.fetchState((IWorkItemHandle)item,WORKITEM_FULLPROFILE);
		    AbstractNotificationCreator notificationStrategy = null;
		    EmailTemplate template = null;
		    if ("com.ibm.team.feeds.messagesAtMe".equals(event.getCategory())) { //$NON-NLS-1$
		        notificationStrategy = MessagesAtMeNotificationCreator.newInstance(event, fContext.workItemServer, fContext.repositoryItemService);
		        template = getTemplateByID(workItem, EmailTemplateFactory.TemplateDescription.MESSAGES_AT_ME.getId());
            }else if ("com.ibm.team.feeds.approvalChange".equals(event.getCategory())) { //$NON-NLS-1$
                notificationStrategy = ApprovalNotificationCreator.newInstance(event, fContext.workItemServer, fContext.repositoryItemService);
                template = getTemplateByID(workItem, EmailTemplateFactory.TemplateDescription.APPROVAL.getId());
		    } else {
		        // A group of one aggregated event still uses the single-change creator and
		        // template.
		        notificationStrategy = events.size() == 1 ?
                        WorkItemNotificationCreator.newInstance(event, fContext.workItemServer, fContext.repositoryItemService):
                            WorkItemNotificationsAggregator.newInstance(events, fContext.workItemServer, fContext.repositoryItemService);
                template = getTemplateByID(workItem, events.size() == 1 ? EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGE.getId() : EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGES.getId());
		    }

		    ItemReadPermissionChecker itemReadPermissionChecker = new ItemReadPermissionChecker(fContext.contextManagerService);
			Set<Recipient> recipients = notificationStrategy.computeRecipients(itemReadPermissionChecker, fLog);
			logRecipients(workItem, notificationStrategy, recipients);
			List<MailMessage> messages = generateMessages(notificationStrategy, template, recipients);
			sendMessages(notificationStrategy, messages);
		}
	}

	private List<MailMessage> generateMessages(AbstractNotificationCreator notificationStrategy, EmailTemplate template, Set<Recipient> recipients) {
		List<MailMessage> messages = new LinkedList<MailMessage>();
		for (Recipient recipient : recipients) {
			try {
				messages.add(notificationStrategy.createNotificationForRecipient(template, VelocityTemplateEngine.getInstance(), recipient));
			} catch (TemplateException e) {
				fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.COULD_NOT_GENERATE_MAIL"), recipient.getName()), e); //$NON-NLS-1$
			}
		}
		return messages;
    }

	private void sendMessages(AbstractNotificationCreator notificationStrategy, List<MailMessage> messages) {
		for (MailMessage message : messages) {
			try {
				sendMail(fMailServiceProvider.getMailerService(), message, notificationStrategy.getLocalizationContext());
			} catch (MessagingException e) {
				Recipient recipient = message.getRecipient();
				fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.COULD_NOT_SEND_MAIL"), recipient.getName(), recipient.getEmailAddress()), e); //$NON-NLS-1$
			}
		}
	}

	private void logRecipients(IWorkItem workItem, AbstractNotificationCreator notificationStrategy, Set<Recipient> recipients) {
		if (fLog.isDebugEnabled()) {
			fLog.debug("Processing change for work item: " + workItem.getId() + ", notification: " + notificationStrategy.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			StringBuilder recipientNames = new StringBuilder();
			for (Iterator iter = recipients.iterator(); iter.hasNext();) {
				Recipient recipient = (Recipient) iter.next();
				if (recipientNames.length() > 0) {
					recipientNames.append(", "); //$NON-NLS-1$
				}
				recipientNames.append(recipient.getName());
			}
			fLog.debug("Found " + recipients.size() + " recipients to notify: [" + recipientNames.toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private void reportFailedReportNotification(Throwable e, List<IChangeEvent> events) {
		for (IChangeEvent event : events) {
			IWorkItem workItem = null;
			// A null event is tolerated and logged with "-" for title and id.
			if(event !=null){
				IItemHandle item = event.getItem();
				if (item instanceof IWorkItemHandle) {
					try {
						workItem = (IWorkItem) fContext.repositoryItemService.fetchState((IWorkItemHandle) item,WORKITEM_FULLPROFILE);
					} catch (TeamRepositoryException e1) {
						// failed to fetch work item
					}
				}
			}
			fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.ERROR_DURING_NOTIFICATION_PROCESSING"), event != null ? event.getTitle() : "-",  workItem != null ? workItem.getId() : "-"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * In charge of performing the logic of sending an email.
	 * @throws MessagingException 
	 */
	private void sendMail(IMailerService mailer, MailMessage message,  LocalizationContext lc) throws MessagingException {
		Recipient recipient = message.getRecipient();
		// Guarded by the debug level but written at info level, and it includes full message
		// bodies.
		if (fLog.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder("Sending mail: \n"); //$NON-NLS-1$
			builder.append("To: "); //$NON-NLS-1$
			builder.append(recipient.getEmailAddress());
			builder.append("\nSubject: "); //$NON-NLS-1$
			builder.append(message.getSubject());
			builder.append("\nContent:\n"); //$NON-NLS-1$
			builder.append(message.getPlainContent());
			builder.append("\nHTML Content:\n"); //$NON-NLS-1$
			builder.append(message.getHtmlContent());
			fLog.info(builder.toString());			
		}

		if (mailer.isMailEnabled()) {
			// HTML is sent only when the recipient prefers it and the HTML body is non-empty.
			// Otherwise the mail is plain text only.
			if (recipient.prefersHtmlFormat() && message.getHtmlContent() != null && message.getHtmlContent().length() > 0) {
				MimeBodyPart plainText = new MimeBodyPart();
				plainText.setText(message.getPlainContent(), UTF_8);
				MimeBodyPart htmlText = new MimeBodyPart();
				htmlText.setText(message.getHtmlContent(), UTF_8);
				htmlText.setHeader("Content-type", "text/html; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
				MimeMultipart multiPart = new MimeMultipart("alternative"); //$NON-NLS-1$
				// In a multipart/alternative body the last part is the preferred one, so plain
				// text must come before HTML.
				multiPart.addBodyPart(plainText);
				multiPart.addBodyPart(htmlText);
				long start = System.currentTimeMillis();
				mailer.sendMultipartMail(mailer.getDefaultSender(), recipient.getEmailAddress(), message.getSubject(), multiPart, null);
		        fLog.debug("HTML email successfully sent - elapsed time in MailerService: " + (System.currentTimeMillis() - start) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		           
			} else {
				long start = System.currentTimeMillis();
				mailer.sendMail(mailer.getDefaultSender(), recipient.getEmailAddress(), message.getSubject(), message.getPlainContent(), null);
                fLog.debug("Plain text email successfully sent - elapsed time in MailerService: " + (System.currentTimeMillis() - start) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
		    fLog.debug("Mails not sent, mailer is not enabled"); //$NON-NLS-1$
		}
	}

	/**
	 * Processes the list of Sentinels. As there is always a risk that an e-mail
	 * cannot be sent, change events that lead to e-mails are saved as items of
	 * category "sentinel". Next time around they are processed first.
	 */
	private void processSentinels() {
		List<IChangeEvent> sentinels = retrieveSentinels();
		if (sentinels == null || sentinels.isEmpty()) {
			return;
		}

		int sentinelNr = sentinels.size();
		fLog.debug("Sentinels found : (" + sentinelNr + ")."); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Check if we are exceeding the maximum amount of sentinels
		int excessSentinels = sentinelNr - getMaxFailedNotificationsQueueSize();
		int remainingFailedAttempts = getMaxFailedEmailAttmeptsPerInvocation();
		
		//must clean-up sentinels in reverse order since Sentinels can be deleted within this test
		IChangeEvent event = null;
		// The list is walked from the end because listIterator.remove on the current element does
		// not disturb the elements still to be visited.
		ListIterator<IChangeEvent> sentinelIterator = sentinels.listIterator(sentinelNr);
		// Stops after 30 failed sentinels. Any untried ones stay in the repository for the next
		// run.
		while (sentinelIterator.hasPrevious() && remainingFailedAttempts > 0) {
		    IChangeEvent sentinel = sentinelIterator.previous();
		    Timestamp sentinelDate =  new Timestamp(sentinel.modified().getTime()) ;
		    String sentinelDateString = LOGDATEFORMAT.format(sentinelDate);
		    fLog.debug(" Processing sentinel from:"+sentinelDateString); //$NON-NLS-1$
		    try {
				IItemHandle item = sentinel.getItem();
				if (item instanceof IChangeEventHandle) {
					event = getChangeEventResolver().resolveHandle((IChangeEventHandle)item);
					// A sentinel is always replayed as a one-element list, so it gets the
					// single-change template, not the aggregated one.
					processSingleChangeEvent(Arrays.asList(new IChangeEvent[]{event}));
				}
		        excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
			}catch (ItemNotFoundException infe) {
				fLog.error(Messages.getServerString("ChangeEventMailNotifier.NO_WORKITEM_STATE_FOR_CHANGE_EVENT"), infe); //$NON-NLS-1$
				excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
			} catch (Throwable e) {
				fLog.debug(" Could not process sentinel from '"+sentinelDateString+"'."); //$NON-NLS-1$ //$NON-NLS-2$
				// event is only assigned after a successful resolve, so here it may be null or
				// left over from an earlier sentinel. reportFailedReportNotification prints "-"
				// for a null event.
				reportFailedReportNotification(e, Arrays.asList(new IChangeEvent[]{event}));
				
				// Expiry is checked only after a failed attempt. A sentinel older than 10 hours
				// (36,000,000 ms = 10 × 3,600,000) is dropped instead of being retried.
				if(sentinelDate.before(new Timestamp(System.currentTimeMillis() - getFailedNotificationExpirationTimeout()))){
					fLog.debug(" Removing expired sentinel from:"+sentinelDateString);
					excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
				}
				
				remainingFailedAttempts--;
				if (remainingFailedAttempts == 0){
					fLog.debug("The MAX of " + getMaxFailedEmailAttmeptsPerInvocation() + " failed email attemptes was reached. Cancleing the sentinel processing."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
				
		// Delete extra sentinels for Max Notifications Queue Size
		if (excessSentinels > 0){
			deleteExcessSentinels(sentinels, excessSentinels);
		}
	}

	private int removeUnneededSentinel(ListIterator<IChangeEvent> listIterator, IChangeEvent sentinel, int excessSentinels) {
		//deletes sentinel from repository
		if (deleteSentinel(sentinel)) {
			//updates the excess sentinels counter
			excessSentinels -= 1;
			//remove from list
			listIterator.remove();
		}
		return excessSentinels;
	}

	/**
	 * Creates a sentinel ChangeEvent.
	 * @param event change event to be put to sentinel
	 * @return created sentinel.
	 * @throws TeamRepositoryException
	 */
	protected IChangeEvent createSentinel(IChangeEvent event) throws TeamRepositoryException {
		IChangeEvent newsentinel = IChangeEvent.FACTORY.newInstance(null);
		newsentinel.setContextId(IContext.PUBLIC);
		newsentinel.setOwnerNamespace(SENTINEL_NS);
		newsentinel.setCategory(SENTINEL_CATEGORY);
		// The sentinel's item is the failed change event itself. processSentinels relies on this
		// when it resolves the item as an IChangeEventHandle.
		newsentinel.setItem(event);
		return newsentinel;
	}

	/**
	 * Converts original event to sentinel and saves it in the repository.
	 *
	 * @param events list of change events
	 * @throws TeamRepositoryException
	 */
	protected void addSentinel(List<IChangeEvent> events) throws TeamRepositoryException {
		for (IChangeEvent event : events){
		    // Saves one sentinel per event, so an aggregated group is later replayed event by
		    // event.
		    fContext.changeEventService.save(createSentinel(event));
		}
	}

	/**
	 * Retrieves the list of sentinel change events.
	 */
	protected List<IChangeEvent> retrieveSentinels() {
		QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(fContext.auditableServer, SENTINEL_CATEGORY, SENTINEL_NS);
		try {
			return getChangeEventResolver().resolveHandles(changesIter);
		} catch (TeamRepositoryException e) {
			fLog.debug("Sentinels cannot be retrieved from the repository. Exception was thrown.", e); //$NON-NLS-1$
			// null here is handled by processSentinels as "no sentinels".
			return null;
		}
	}

	private void updateSentinelLatch(Timestamp dateSent) throws TeamRepositoryException {
		// Steps: clear all latches and write new latch
		deleteAllSentinelLatches();
		IChangeEvent newlatch = createSentinelLatch(dateSent);
		fContext.changeEventService.save(newlatch);
		fLog.debug("Saved new sentinel latch: '" + LOGDATEFORMAT.format(dateSent) + "'."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void deleteAllSentinelLatches() {
		List<IChangeEvent> latches = retrieveSentinelLatches();
		for (IChangeEvent latch : latches) {
			try {
				fContext.changeEventService.delete(latch);
				fLog.debug("Deleted (" + latches.size() + ") prefious sentinel latches."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (ItemNotFoundException e) {
				fLog.warn(e.getMessage(), e);
			} catch (TeamRepositoryException e) {
				fLog.warn(e.getMessage(), e);
			}
		}

	}

	protected IChangeEvent createSentinelLatch(Timestamp dateSent) {
		IChangeEvent newlatch = IChangeEvent.FACTORY.newInstance(null);
		newlatch.setContextId(IContext.PUBLIC);
		newlatch.setOwnerNamespace(SENTINEL_NS);
		newlatch.setCategory(SENTINEL_LATCH_CATEGORY);
		// This time is what retrieveLastSentinelLatch reads back with getTime.
		newlatch.setTime(dateSent);
		return newlatch;
	}

	protected List<IChangeEvent> retrieveSentinelLatches() {
		QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(fContext.auditableServer, SENTINEL_LATCH_CATEGORY, SENTINEL_NS);
		try {
			return getChangeEventResolver().resolveHandles(changesIter);
		} catch (TeamRepositoryException e) {
			fLog.warn(e.getMessage(), e);
		}
		// A failed query looks like "no latch", so no latch is deleted.
		return new ArrayList<IChangeEvent>();
	}

	protected Timestamp retrieveLastSentinelLatch() {
		QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(fContext.auditableServer, SENTINEL_LATCH_CATEGORY, SENTINEL_NS);
		List<IChangeEvent> latches;
		try {
			latches = getChangeEventResolver().resolveHandles(changesIter);
		} catch (TeamRepositoryException e) {
			// A failed query must not be taken for a first run; the latch is kept as it is.
			throw new IllegalStateException(e);
		}
		// Only the first latch is read. updateSentinelLatch normally leaves exactly one.
		return latches.isEmpty() ? null : latches.get(0).getTime();
	}

	private void deleteExcessSentinels(List<IChangeEvent> sentinels, int excessSentinelNr) {
		// must delete sentinels in reverse order
		ListIterator<IChangeEvent> I = sentinels.listIterator(sentinels.size());
		// The post-decrement makes the loop run exactly excessSentinelNr times, starting from the
		// end of the list. Elements are removed from the list even if the repository delete fails.
		while (I.hasPrevious() && excessSentinelNr-- > 0) {
			deleteSentinel((IChangeEvent) I.previous());
			I.remove();
		}
	}

	protected boolean deleteSentinel(IChangeEvent sentinel) {
		try {
			fContext.changeEventService.delete((IChangeEvent) sentinel);
			
			fLog.debug(NLS.bind("Deleted change event mail sentinel (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue())); //$NON-NLS-1$
		} catch (ItemNotFoundException e) {
			fLog.warn(NLS.bind("CRRTC0261W: ItemNotFoundException deleting change event mail sentinel (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue()), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			fLog.warn(NLS.bind("Deletion of change event mail sentinel failed (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue()), e); //$NON-NLS-1$
			return false;
		}
		
	    // An ItemNotFoundException also returns true: a sentinel that is already gone counts as
	    // deleted.
	    return true;
	}

    protected ChangeEventResolver getChangeEventResolver() {
        // Created lazily on first use and then reused for every query in this notifier.
        if (fChangeEventReslover == null) {
            fChangeEventReslover = new ChangeEventResolver(fContext.repositoryItemService); 
        }
        return fChangeEventReslover;
    }

    private EmailTemplate getTemplateByID(IWorkItem workItem, String templateId) throws TeamRepositoryException {
        UUID projectAreaUUID = workItem.getProjectArea().getItemId();
        List<EmailTemplate> templates = fTemplateCache.get(projectAreaUUID);
        // Templates are cached per project area for the life of this notifier, so template changes
        // are seen only by a new instance.
        if (templates == null) {
            templates = getTemplates(workItem.getProjectArea());
            fTemplateCache.put(projectAreaUUID, templates);
        }
        return getTemplateWithID(templates, templateId);
    }

    private List<EmailTemplate> getTemplates(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) fContext.repositoryItemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = fContext.processServerService.getServerProcess(processArea);
        IProcessConfigurationData data = serverProcess.getProjectConfigurationData("com.ibm.team.workitem.configuration.emailTemplates"); //$NON-NLS-1$
        LocalizationContext localizationContext = LocalizationContext.createProjectAreaContext(fContext.auditableServer, projectArea, null);
        List<EmailTemplate> templates = EmailTemplateFactory.readTemplates(data, localizationContext);
        // A project area with no configured templates falls back to the default set.
        if (templates.isEmpty()) {
            templates = EmailTemplateFactory.getDefaultTemplates(localizationContext);
        }
        return templates;
    }
    
    private EmailTemplate getTemplateWithID(List<EmailTemplate> templates, String templateID) {
        for (EmailTemplate emailTemplate : templates) {
            if (emailTemplate.getID().equals(templateID)) {
                return emailTemplate;
            }
        }
        // Returns null when no template has the ID; that null is passed on to the notification
        // creator.
        return null;
    }

    public static class ChangeEventMailNotifierReturnValue {
	    public boolean warned;
	}
	
	public static class ChangeEventMailNotifierContext {
	    public boolean alreadyWarned;
	    public boolean aggregateMails;
	    
	    public IAuditableServer auditableServer;
	    public IRepositoryItemService repositoryItemService;
	    public IChangeEventService changeEventService;
	    public IWorkItemServer workItemServer;
	    public IContextManagerService contextManagerService;
	    public IProcessServerService processServerService;
	}
}
