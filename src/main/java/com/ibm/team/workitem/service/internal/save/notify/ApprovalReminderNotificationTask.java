/*
 * Scheduled task that sends reminders for pending approvals that are overdue, due today or due
 * tomorrow. runTask gathers the services and hands them to ApprovalReminderNotifier. The notifier
 * computes three day boundaries, queries work items with open approvals due before the latest one,
 * and resolves them in batches. For each approval descriptor whose cumulative state is pending, it
 * builds a localized title and description and fires an overdue approval change event with the
 * approvals still pending. The boundaries are set in notifyReminder and read by createDescription,
 * which depends on notifyReminder having set them first.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ApprovalReminderNotificationTask extends AbstractAutoScheduledTask {
	// The id of this task.
	public static final String TASK_ID = "notification.approval.reminder"; //$NON-NLS-1$

	/**
	 * Get a unique identifier for this task.
	 * 
	 * @return a unique identifier for this task.
	 */
	public String getTaskId() {
		return TASK_ID;
	}

	/**
	 * A new notifier is made on every run, so the day boundaries are recomputed from the current
	 * time each time.
	 */
	protected void runTask() throws TeamRepositoryException {
		IAuditableServer auditableCommon = (IAuditableServer) getService(IAuditableServer.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IWorkItemRepositoryService workItemRepositoryService = (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
		ApprovalReminderNotifier notifier = new ApprovalReminderNotifier(auditableCommon, workItemRepositoryService, itemService);
		notifier.notifyReminder();
	}
	
	public static class ApprovalReminderNotifier {
		private IAuditableServer fAuditableServer;
		private IWorkItemRepositoryService fWorkItemRepositoryService;
		private IRepositoryItemService fItemService;
		/**
		 * The last second of yesterday, of today and of tomorrow, in the default calendar and time
		 * zone, as computed by getMidnight.
		 */
		private Calendar fLastMidnight;
		private Calendar fTomorrowMidnight;
		private Calendar fThisMidnight;
	
		public ApprovalReminderNotifier(IAuditableServer auditableServer, IWorkItemRepositoryService workItemRepositoryService, IRepositoryItemService itemService) {
			fAuditableServer = auditableServer;
			fWorkItemRepositoryService = workItemRepositoryService;
			fItemService = itemService;
		}
		
		public void notifyReminder() throws TeamRepositoryException {
			// getMidnight(2) is the end of tomorrow, getMidnight(0) the end of yesterday and
			// getMidnight(1) the end of today.
			fTomorrowMidnight = getMidnight(2);
			fLastMidnight = getMidnight(0);
			fThisMidnight = getMidnight(1);
			
			// The query's upper bound is the end of tomorrow, so it also returns approvals that
			// have been overdue for any length of time.
			QueryIterator<IWorkItemHandle> workItemsIter = WorkItemQueries.workitemsContainingOpenApprovalsWithDueDatesEarlierThan(fAuditableServer, new Timestamp(fTomorrowMidnight.getTimeInMillis()));
			List<IWorkItem> resolvedItems = resolveWorkItemHandles(workItemsIter);
			
			String pendingIdentifier = WorkItemApprovals.PENDING_STATE.getIdentifier();
			// One timestamp is shared by every event fired in this run.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			IChangeEventService changeService = fAuditableServer.getService(IChangeEventService.class);
			for (IItem item : resolvedItems) {
				IWorkItem workitem = (IWorkItem) item;
				// Dates and messages are localized per project area, with the date in medium style
				// and the time in short style.
				LocalizationContext lc = LocalizationContext.createProjectAreaContext(fAuditableServer, workitem.getProjectArea(), null);
				DateFormat dateFormat = LocalizationContext.createDateTimeFormat(lc, DateFormat.MEDIUM, DateFormat.SHORT);
				IApprovals approvals = workitem.getApprovals();
				List<IApprovalDescriptor> descriptors = approvals.getDescriptors(); // no need to copy since we don't change them!!!
				for (IApprovalDescriptor descriptor : descriptors) {
					// Descriptors whose cumulative state is anything but pending are skipped.
					if (pendingIdentifier.equals(descriptor.getCumulativeStateIdentifier())) {
						StringBuilder title = new StringBuilder();
						StringBuilder description = new StringBuilder();
						// createDescription returns false when there is no due date or the due
						// date is after the end of tomorrow, and then no event is fired.
						if (!createDescription(title, description, descriptor, workitem, lc, dateFormat)) {
							continue;
						}
						List<IApproval> iapprovals = approvals.getContents(descriptor);
						// Only the individual approvals that are still pending go into the event.
						List<IApproval> pendingContributors = new ArrayList<IApproval>();
						for (IApproval approval : iapprovals) {
							if (pendingIdentifier.equals(approval.getStateIdentifier()))
								pendingContributors.add(approval);
						}
						ApprovalEventGenerator.fireOverdueApprovalChangeEvent(changeService, fWorkItemRepositoryService, workitem, title.toString(), description.toString(), descriptor, now, pendingContributors);
					}
				}
			}
		}
		
		private List<IWorkItem> resolveWorkItemHandles(QueryIterator<IWorkItemHandle> workItemIterator) throws TeamRepositoryException {
			String[] profile = ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE).getPropertiesArray();
			
			// The whole iterator is drained into a list before any item is fetched.
			List<IWorkItemHandle> itemHandles = workItemIterator.toList(null);
			
			
			final int workItemHandles = itemHandles.size();
			List<IWorkItem> resolved = new ArrayList<IWorkItem>(workItemHandles);
			List<IWorkItemHandle> itemHandlesChunk;
			final int batchSize = 2048;
			// Handles are fetched in slices of up to 2048; for 5000 handles the slices are 0 to
			// 2048, 2048 to 4096 and 4096 to 5000. Null results are dropped, so the list can be
			// shorter than the handle list.
			for (int i = 0; i < workItemHandles; i += itemHandlesChunk.size()) {
				itemHandlesChunk = itemHandles.subList(i, Math.min(i + batchSize, workItemHandles));

				IItem[] resolveditems = fItemService.fetchItems(itemHandlesChunk.toArray(new IWorkItemHandle[itemHandlesChunk.size()]), profile);
				for (int j=0; j < resolveditems.length; j++) {
					if (resolveditems[j] != null) {
						resolved.add((IWorkItem) resolveditems[j]);
					}
				}
			}
			return resolved;
		}
		
		private boolean createDescription(StringBuilder title, StringBuilder description, IApprovalDescriptor descriptor, IWorkItem workitem, LocalizationContext lc, DateFormat formatter) {
			java.sql.Timestamp dueDate = descriptor.getDueDate();
			// An approval without a due date gets no reminder.
			if (dueDate == null) return false; // no due date
			String dueDateString =formatter.format(dueDate);
			String typeName = WorkItemApprovals.getType(descriptor.getTypeIdentifier()).getDisplayName(lc);
			String name = ApprovalEventGenerator.getName(descriptor);
			int id = workitem.getId();
			// A due date before the end of yesterday is overdue and its description shows the
			// formatted date. Before the end of today it is due today, and before the end of
			// tomorrow it is due tomorrow. For example, 09:00 today is not before the end of
			// yesterday but is before the end of today, so it gets the today messages.
			if (dueDate.before(fLastMidnight.getTime())) {
				title.append(NLS.bind(Messages.getString(lc,"ApprovalReminderNotificationTask.OVERDUE_REMINDER"), typeName, new Object[] {name, Integer.valueOf(id)})); //$NON-NLS-1$
				description.append(NLS.bind(Messages.getString(lc,"ApprovalReminderNotificationTask.OVERDUE"), typeName, new Object[] {name, dueDateString})); //$NON-NLS-1$
			} else if (dueDate.before(fThisMidnight.getTime())){
				title.append(NLS.bind(Messages.getString(lc,"ApprovalReminderNotificationTask.TODAY_REMINDER"), typeName, new Object[] {name, Integer.valueOf(id)})); //$NON-NLS-1$
				description.append(NLS.bind(Messages.getString(lc,"ApprovalReminderNotificationTask.TODAY"), typeName, new Object[] {name})); //$NON-NLS-1$
			} else if (dueDate.before(fTomorrowMidnight.getTime())) {
				title.append(NLS.bind(Messages.getString(lc,"ApprovalReminderNotificationTask.TOMORROW_REMINDER"), typeName, new Object[] {name, Integer.valueOf(id)})); //$NON-NLS-1$
				description.append(NLS.bind(Messages.getString(lc,"ApprovalReminderNotificationTask.TOMORROW"), typeName, new Object[] {name})); //$NON-NLS-1$
			} else {
				return false;
			}
			return true;
		}
		
		/**
		 * Moves days minus one days from now, then sets hour, minute and second to the calendar's
		 * maxima for that day; milliseconds keep their current value.
		 */
		private Calendar getMidnight(int days) {
			Calendar tomorrowMidnight = Calendar.getInstance();
			tomorrowMidnight.add(Calendar.DATE, days-1);
			tomorrowMidnight.set(Calendar.HOUR_OF_DAY, tomorrowMidnight.getActualMaximum(Calendar.HOUR_OF_DAY));
			tomorrowMidnight.set(Calendar.MINUTE, tomorrowMidnight.getActualMaximum(Calendar.MINUTE));
			tomorrowMidnight.set(Calendar.SECOND, tomorrowMidnight.getActualMaximum(Calendar.SECOND));
			return tomorrowMidnight;
		}
	}
}
