package com.ibm.team.workitem.service.internal.save.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.internal.IChangeEventModifiedTimeService;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplate;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplateFactory;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.EmailTemplatesProcessSpecificationStore;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * A work item save through the started host makes change events (WorkItemPostSaveTask); the
 * scheduled mail notifier task renders them with the default templates and mails them through the
 * host's mail server: the change to the subscribers, an @mention to the mentioned user.
 */
public class MailNotifierTaskTest extends HostTests {

	/** Shadows HostTests' start: the changes of a work item that one run finds are mailed together. */
	@BeforeClass
	public static void startHost() throws Exception {
		// The property is set before start() so the started host reads it. Without it, each change
		// would be mailed separately.
		System.setProperty("notification.mail.aggregateEmails", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		fHost = start();
	}

	@AfterClass
	public static void clearAggregation() {
		// Clearing the property keeps later test classes in the same JVM from starting with
		// aggregation.
		System.clearProperty("notification.mail.aggregateEmails"); //$NON-NLS-1$
	}

	/** Saves a new defect with the comment (none where null) and subscribers, with the notifier run before and after. */
	private static IWorkItem save(String summary, String comment, IContributorHandle... subscribers) throws Exception {
		fHost.runTask("notification.mail"); // the first run only sets the latch //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea area = null;
		area = HostTests.projectArea(fHost);
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(area, "defect", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText(summary));
		workItem.setCategory(server.findCategories(area, ICategory.FULL_PROFILE, null).get(0));
		if (comment != null)
			workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText(comment)));
		for (IContributorHandle subscriber : subscribers)
			workItem.getSubscriptions().add(subscriber);
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5); // change events after the latch
		// This run mails the events of this save only, since the run before it set the latch.
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		return workItem;
	}

	/** Recipient, subject and text of each mail received whose subject begins with the text. */
	private static List<String> mails(String subject) throws Exception {
		List<String> mails = new ArrayList<String>();
		// The mail server keeps all messages of the run, so callers select theirs by subject
		// prefix.
		for (MimeMessage message : fHost.getMailHost().getServer().getReceivedMessages())
			if (message.getSubject().startsWith(subject))
				mails.add(message.getAllRecipients()[0] + " " + message.getSubject() + " " + String.valueOf(message.getContent()).replace("\r", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return mails;
	}

	@Test
	public void aSavedWorkItemIsMailedToItsSubscriberOnce() throws Exception {
		IWorkItem workItem = save("Mailed", null); //$NON-NLS-1$
		String subject = "Defect " + workItem.getId() + ": Mailed"; //$NON-NLS-1$ //$NON-NLS-2$
		String mail = mails(subject).toString();
		// startsWith is used because the body lists further attributes after the summary.
		assertTrue(mail, mail.startsWith("[jdoe@localhost " + subject + " " + subject + "\nChanged by Jane Doe for Jane Doe (Modifier)\nSummary:      Mailed\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A second run finds no new change events, so the count stays at one.
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		assertEquals(1, mails(subject).size());
	}

	@Test
	public void aMentionInACommentIsMailedToTheMentionedUser() throws Exception {
		IWorkItem workItem = save("Mention", "Please look, @jroe"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> mails = mails("You were mentioned in Defect " + workItem.getId() + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, mails.size());
		// The mention names the comment by its number, which is 1 for the first comment.
		assertTrue(mails.get(0), mails.get(0).startsWith("jroe@localhost ") && mails.get(0).endsWith("Jane Doe mentioned you in comment 1: Please look, @jroe")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void mailsAreSentAfterAProcessChangeThatAddsALiteral() throws Exception {
		fHost.runTask("notification.mail"); // the latch before the enumeration change events //$NON-NLS-1$
		// The proxy is unwrapped to reach the ProcessStore that saves specifications.
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		IProjectArea area = HostTests.projectArea(fHost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		String low = "<literal id=\"priority.literal.low\" name=\"Low\"/>"; //$NON-NLS-1$
		// Adding a priority literal makes the process change events that the mail task must get
		// through.
		process.saveProcessSpecification(area, out.toString("UTF-8").replace(low, low + "<literal id=\"priority.literal.medium\" name=\"Medium\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkItem workItem = save("Literal", "See, @jroe"); //$NON-NLS-1$ //$NON-NLS-2$
		// An extra run after the save's own run must not mail anything twice.
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		assertEquals(1, mails("Defect " + workItem.getId() + ": Literal").size()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, mails("You were mentioned in Defect " + workItem.getId() + ":").size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Stores jroe's mail configuration with the given domain, as the mail configuration REST service does. */
	static IContributorHandle configureJroe(String domain) throws Exception {
		IContributorHandle jroe = ((IContributorService) fHost.getService(IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		HttpURLConnection post = (HttpURLConnection) new URL(fHost.getPublicUri() + "service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/contributorMailConfig").openConnection(); //$NON-NLS-1$
		post.setDoOutput(true);
		// The domain is wrapped in the "global" node, so "" stores an empty global configuration.
		// The body is form-encoded, with the JSON URL-encoded in UTF-8.
		post.getOutputStream().write(("uuid=" + jroe.getItemId().getUuidValue() + "&configuration=" + URLEncoder.encode("{\"children\":[{\"id\":\"global\",\"children\":[" + domain + "]}]}", "UTF-8")).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Anything but 200 means the configuration was not stored.
		assertEquals(200, post.getResponseCode());
		return jroe;
	}

	@Test
	public void anHtmlMentionMailLinksToTheModifierAndTheMention() throws Exception {
		configureJroe("{\"id\":\"format\",\"children\":[{\"id\":\"htmlMail\",\"value\":true}]}"); //$NON-NLS-1$
		IWorkItem workItem;
		try {
			workItem = save("Linked", "Over & out, @jroe"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			configureJroe(""); // the other tests read his mails as plain text //$NON-NLS-1$
		}
		List<String> links = new ArrayList<String>();
		for (MimeMessage message : fHost.getMailHost().getServer().getReceivedMessages())
			if (message.getSubject().startsWith("You were mentioned in Defect " + workItem.getId() + ":")) { //$NON-NLS-1$ //$NON-NLS-2$
				// Part 1 of an HTML mail is its HTML body.
				String html = (String) ((Multipart) message.getContent()).getBodyPart(1).getContent();
				// The & of the comment is escaped as &amp;, and the mention becomes a link.
				assertTrue(html, Pattern.compile("Over &amp; out, <a href=\"[^\"]+\">@jroe</a>").matcher(html).find()); //$NON-NLS-1$
				Matcher link = Pattern.compile("<a href=\"([^\"]+)\">Jane Doe</a>").matcher(html); //$NON-NLS-1$
				while (link.find())
					links.add(link.group(1) + " " + ((HttpURLConnection) new URL(link.group(1)).openConnection()).getResponseCode()); //$NON-NLS-1$
			}
		// There must be exactly one modifier link: the contributor's itemName URI for jdoe, which
		// must answer 200.
		assertEquals("[" + fHost.getPublicUri() + "resource/itemName/com.ibm.team.repository.Contributor/jdoe 200]", links.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void anOwnerIsMailedOnlyTheChangesThatHisFiltersName() throws Exception {
		// jroe's mail configuration as the REST service stores it: as the owner, only comments are mailed to him
		IContributorHandle jroe = configureJroe("{\"id\":\"workitems\",\"children\":[{\"id\":\"filter\",\"children\":[{\"id\":\"OWNER\",\"children\":[{\"id\":\"COMMENT_CHANGE\"}]}]}]}"); //$NON-NLS-1$
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		// copy() is used so the next save starts from the stored state of the new defect.
		IWorkItem workItem = copy(server, save("Filtered", null)); //$NON-NLS-1$
		workItem.setOwner(jroe); // an owner change: not mailed to jroe
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5);
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		workItem = copy(server, workItem);
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("Over to you"))); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5);
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		List<String> mails = mails("Defect " + workItem.getId() + ": Filtered"); //$NON-NLS-1$ //$NON-NLS-2$
		// Other recipients, such as jdoe, get these changes too, so only jroe's mails are counted.
		mails.removeIf(mail -> !mail.startsWith("jroe@localhost ")); //$NON-NLS-1$
		// Only the comment change is mailed to jroe, not the owner change.
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("Over to you")); //$NON-NLS-1$
	}

	@Test
	public void theOwnerIsMailedTheDecisionOfAnApproval() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = copy(server, save("Decided", null)); //$NON-NLS-1$
		// jroe is the owner, while the approval's approver is the creator.
		workItem.setOwner(((IContributorService) fHost.getService(IContributorService.class.getName())).fetchContributorByUserId("jroe")); //$NON-NLS-1$
		workItem.getApprovals().add(workItem.getApprovals().createApproval(workItem.getApprovals().createDescriptor(WorkItemApprovals.APPROVAL_TYPE.getIdentifier(), "Sign"), workItem.getCreator())); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		workItem = copy(server, workItem);
		((Approval) workItem.getApprovals().getContents().get(0)).setStateIdentifier(WorkItemApprovals.APPROVED_STATE.getIdentifier());
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5);
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		// the approver decided herself; the owner hears that the approval's state changed
		List<String> mails = mails("Defect " + workItem.getId() + ": approval Sign of work item " + workItem.getId() + " changed to approved"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).startsWith("jroe@localhost ")); //$NON-NLS-1$
	}

	@Test
	public void anApprovalsNameIsMailedAsWrittenInTheSubject() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = copy(server, save("Named", null)); //$NON-NLS-1$
		IContributorHandle jroe = ((IContributorService) fHost.getService(IContributorService.class.getName())).fetchContributorByUserId("jroe"); //$NON-NLS-1$
		// The & in the approval name must appear as written in the subject.
		workItem.getApprovals().add(workItem.getApprovals().createApproval(workItem.getApprovals().createDescriptor(WorkItemApprovals.APPROVAL_TYPE.getIdentifier(), "QA & Docs"), jroe)); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5);
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		assertEquals(1, mails("Defect " + workItem.getId() + ": New approval QA & Docs for work item " + workItem.getId()).size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void aNewSubscriberIsMailedByHisSubscriberFilters() throws Exception {
		// jroe wants no mail for being subscribed, and of creations only those of the work items that he created
		IContributorHandle jroe = configureJroe("{\"id\":\"workitems\",\"children\":[{\"id\":\"mailWhenSubscribed\",\"value\":false},{\"id\":\"filter\",\"children\":[{\"id\":\"CREATOR\",\"children\":[{\"id\":\"WORK_ITEM_CREATED_REOPENED\"}]}]}]}"); //$NON-NLS-1$
		try {
			// jroe is subscribed in the creating save, but he is not its creator.
			List<String> mails = mails("Defect " + save("Subscribed", null, jroe).getId() + ": Subscribed"); //$NON-NLS-1$ //$NON-NLS-2$
			mails.removeIf(mail -> !mail.startsWith("jroe@localhost ")); //$NON-NLS-1$
			// No mail to jroe is expected, neither for being subscribed nor for a creation he did
			// not make.
			assertEquals(Collections.emptyList(), mails);
		} finally {
			configureJroe(""); //$NON-NLS-1$
		}
	}

	@Test
	public void twoChangesOfAWorkItemAreMailedTogether() throws Exception {
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IWorkItem workItem = copy(server, save("Twice", null)); //$NON-NLS-1$
		workItem.setHTMLSummary(XMLString.createFromPlainText("Twice changed")); //$NON-NLS-1$
		// Both saves happen before one notifier run, so one run finds both changes.
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		workItem = copy(server, workItem);
		workItem.getComments().append(workItem.getComments().createComment(workItem.getCreator(), XMLString.createFromPlainText("Second change"))); //$NON-NLS-1$
		assertTrue(server.saveWorkItem2(workItem, null, null).isOK());
		Thread.sleep(5);
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		List<String> mails = mails("Defect " + workItem.getId() + ": Twice changed"); // the work item's subject, which a reply names //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, mails.size()); // once to jdoe, whom both changes name
		// One mail holds both the summary change and the added comment.
		assertTrue(mails.get(0), mails.get(0).contains("Twice --> Twice changed") && mails.get(0).contains("Added:    Second change")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void aChangeEventTimedAheadOfItsSaveIsMailedOnce() throws Exception {
		// many change events made in one millisecond leave the next ones timed ahead of the clock
		((IChangeEventModifiedTimeService) fHost.getService(IChangeEventModifiedTimeService.class.getName())).setChangeEventModifiedTime(IChangeEvent.FACTORY.newInstance(null), new Timestamp(System.currentTimeMillis() + 1000));
		IWorkItem workItem = save("Ahead", null); //$NON-NLS-1$
		// After one second, the clock has passed the event's time.
		Thread.sleep(1000);
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		// The second run must not mail the event again, even though it was timed ahead of the
		// first run.
		fHost.runTask("notification.mail"); //$NON-NLS-1$
		assertEquals(1, mails("Defect " + workItem.getId() + ": Ahead").size()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Stores the templates in the project area's process specification, as the REST service does. */
	private static void store(List<EmailTemplate> templates) throws Exception {
		IProcessServerService<?> process = (IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName());
		// The first process area found is fetched complete so its process data can be read and
		// changed.
		IProjectArea area = (IProjectArea) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).fetchItem(process.findProcessAreas(null, null, null)[0], IRepositoryItemService.COMPLETE);
		new EmailTemplatesProcessSpecificationStore(area, process, (IContentService) fHost.getService(IContentService.class.getName())).addEmailTemplates(templates);
	}

	@Test
	public void aTemplateStoredForTheProjectAreaShapesTheMail() throws Exception {
		EmailTemplate template = new EmailTemplate("workItemChange"); //$NON-NLS-1$
		template.setSubject("Stored $workItem.identifier"); //$NON-NLS-1$
		template.setPlainTextBody("For $recipient.name"); //$NON-NLS-1$
		// A template stored for the project area replaces the default workItemChange template.
		store(Collections.singletonList(template));
		try {
			IWorkItem workItem = save("Stored", null); //$NON-NLS-1$
			// Exactly one mail is expected, shaped only by the stored subject and plain-text body.
			assertEquals("[jdoe@localhost Stored " + workItem.getId() + " For Jane Doe]", mails("Stored " + workItem.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			store(EmailTemplateFactory.getDefaultTemplates(null)); // the other tests expect the defaults
		}
	}
}
