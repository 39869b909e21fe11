/*
 * Tests that the approval reminder task on the started host turns approvals that are already due
 * into reminder mails to their approvers. Each test saves a defect with review approvals for jroe,
 * then runs the mail notifier, the reminder task and the mail notifier again, in that order. After
 * that it reads the mails from the host's mail server. The tests share one host and one mail
 * server, so each keeps only the mails that name its own work item's id.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The approval reminder task of the started host finds the pending approvals due by tomorrow and
 * makes change events for them, which the mail notifier task mails to the approvers.
 */
public class ApprovalReminderTaskTest extends HostTests {

	@Test
	public void aReviewDueTodayIsRemindedToItsReviewerAndOneDueLaterIsNot() throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = null;
		area = HostTests.projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Approve me")); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		IContributorHandle reviewer = ((IContributorService) fHost.getService(IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		// Due one second before now, so the reminder says "due today".
		addApproval(workItem, "Code review", System.currentTimeMillis() - 1000, reviewer); //$NON-NLS-1$
		// Three days ahead is past tomorrow, so no reminder is made for it. The one-element list
		// asserted below proves this.
		addApproval(workItem, "Later review", System.currentTimeMillis() + 3 * 24 * 3600 * 1000L, reviewer); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());

		fHost.runTask("notification.approval.reminder"); //$NON-NLS-1$
		Thread.sleep(5); // change events after the latch
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		List<String> reminders = new ArrayList<String>();
		for (MimeMessage message : fHost.getMailHost().getServer().getReceivedMessages())
			if (message.getSubject().contains(" for work item " + workItem.getId() + " is due ")) // not those of the other test //$NON-NLS-1$ //$NON-NLS-2$
				reminders.add(message.getAllRecipients()[0] + " " + message.getSubject() + " " + String.valueOf(message.getContent()).trim()); //$NON-NLS-1$ //$NON-NLS-2$
		// Exactly one mail is expected. It goes to jroe@localhost, and its subject and plain text
		// body name only "Code review".
		assertEquals("[jroe@localhost Defect " + workItem.getId() + ": review Code review for work item " + workItem.getId() + " is due today" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " The review Code review is due today.]", reminders.toString()); //$NON-NLS-1$
	}

	@Test
	public void anApprovalsNameIsRemindedAsWrittenInTheTextAndTheHtmlMail() throws Exception {
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(HostTests.projectArea(fHost), "defect", null)); //$NON-NLS-1$
		workItem.setCategory(server.findCategories(HostTests.projectArea(fHost), ICategory.FULL_PROFILE, null).get(0));
		// With htmlMail set, jroe's mails become multipart: a plain text part and an HTML part.
		IContributorHandle reviewer = MailNotifierTaskTest.configureJroe("{\"id\":\"format\",\"children\":[{\"id\":\"htmlMail\",\"value\":true}]}"); //$NON-NLS-1$
		// Both approvals are due a second ago, so each gets its own reminder.
		addApproval(workItem, "Review <v2> & sign", System.currentTimeMillis() - 1000, reviewer); //$NON-NLS-1$
		addApproval(workItem, "R&D sign-off", System.currentTimeMillis() - 1000, reviewer); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		// The finally block resets jroe's configuration even when a task run throws, because the
		// first test compares his mail body as one plain string.
		try {
			fHost.runTask("notification.approval.reminder"); //$NON-NLS-1$
			Thread.sleep(5);
			fHost.runTask("notification.mail"); //$NON-NLS-1$
		} finally {
			MailNotifierTaskTest.configureJroe(""); // the other test reads his mails as plain text //$NON-NLS-1$
		}
		List<String> reminders = new ArrayList<String>();
		for (MimeMessage message : fHost.getMailHost().getServer().getReceivedMessages())
			if (message.getSubject().endsWith(" for work item " + workItem.getId() + " is due today")) //$NON-NLS-1$ //$NON-NLS-2$
				for (int i = 0; i < 2; i++)
					reminders.add(message.getSubject().replaceFirst(".*: ", "") + " " + String.valueOf(((Multipart) message.getContent()).getBodyPart(i).getContent()).replace("\r", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// For each approval, the plain text part keeps "<v2> &" as written. The HTML part wraps
		// the text in <pre> and escapes it, for example "&lt;v2&gt; &amp;".
		assertEquals("[review Review <v2> & sign for work item " + workItem.getId() + " is due today The review Review <v2> & sign is due today.," //$NON-NLS-1$ //$NON-NLS-2$
				+ " review Review <v2> & sign for work item " + workItem.getId() + " is due today <pre>The review Review &lt;v2&gt; &amp; sign is due today.\n</pre>," //$NON-NLS-1$ //$NON-NLS-2$
				+ " review R&D sign-off for work item " + workItem.getId() + " is due today The review R&D sign-off is due today.," //$NON-NLS-1$ //$NON-NLS-2$
				+ " review R&D sign-off for work item " + workItem.getId() + " is due today <pre>The review R&amp;D sign-off is due today.\n</pre>]", reminders.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Adds a review-type approval with the given name, due time in milliseconds and approver to
	 * the work item's approvals. It does not save the work item, so the caller must save it for
	 * the reminder task to see the approval.
	 */
	private static void addApproval(IWorkItem workItem, String name, long due, IContributorHandle approver) {
		IApprovalDescriptor descriptor = workItem.getApprovals().createDescriptor(WorkItemApprovals.REVIEW_TYPE.getIdentifier(), name);
		descriptor.setDueDate(new Timestamp(due));
		workItem.getApprovals().add(workItem.getApprovals().createApproval(descriptor, approver));
	}
}
