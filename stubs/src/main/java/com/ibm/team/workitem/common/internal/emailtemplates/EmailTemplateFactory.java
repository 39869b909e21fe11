// Stand-in for the host platform's EmailTemplateFactory: the notification templates of a project area (configuration element "emailTemplate" with
// id, name and description attributes and subject, plainTextBody and htmlBody children whose "content" attribute holds the Velocity text),
// and the default ones.
package com.ibm.team.workitem.common.internal.emailtemplates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public abstract class EmailTemplateFactory {

	/** The templates that the work item service renders, by id. */
	public enum TemplateDescription {
		WORK_ITEM_CHANGE("workItemChange", "Work item change", //$NON-NLS-1$ //$NON-NLS-2$
				"$workItem.type $workItem.identifier: $workItem.title", //$NON-NLS-1$
				"$workItem.type $workItem.identifier: $workItem.title\nChanged by $change.contributor.name for $recipient.name ($recipientRelation)\n$change.description\n"), //$NON-NLS-1$
		WORK_ITEM_CHANGES("workItemChanges", "Work item changes", //$NON-NLS-1$ //$NON-NLS-2$
				"$workItem.type $workItem.identifier: $workItem.title", //$NON-NLS-1$
				"$workItem.type $workItem.identifier: $workItem.title\n#foreach($c in $changes)Changed by $c.contributor.name for $recipient.name ($recipientRelation)\n$c.description\n#end"), //$NON-NLS-1$
		MESSAGES_AT_ME("messagesAtMe", "Mentions", //$NON-NLS-1$ //$NON-NLS-2$
				"You were mentioned in $workItem.type $workItem.identifier: $workItem.title", // names its work item as a reply to it is read (MailWorkItemIdExtract) //$NON-NLS-1$
				"$message\n"), //$NON-NLS-1$
		APPROVAL("approval", "Approval", //$NON-NLS-1$ //$NON-NLS-2$
				"$workItem.type $workItem.identifier: $approvalTitle", // names its work item first, as a reply to it is read (MailWorkItemIdExtract) //$NON-NLS-1$
				"$approvalDescription\n"); //$NON-NLS-1$

		private final String fId;
		private final String fName;
		private final String fSubject;
		private final String fBody;

		TemplateDescription(String id, String name, String subject, String body) {
			fId = id;
			fName = name;
			fSubject = subject;
			fBody = body;
		}

		public String getId() {
			return fId;
		}
	}

	/** The templates that the configuration data declares; empty when there is none. */
	public static List<EmailTemplate> readTemplates(IProcessConfigurationData data, LocalizationContext context) {
		List<EmailTemplate> templates = new ArrayList<EmailTemplate>();
		if (data == null)
			return templates;
		for (IProcessConfigurationElement element : data.getElements()) {
			if (!EMAIL_TEMPLATE.equals(element.getName()))
				continue;
			EmailTemplate template = new EmailTemplate(element.getAttribute("id")); //$NON-NLS-1$
			template.setName(element.getAttribute("name")); //$NON-NLS-1$
			template.setDescription(element.getAttribute("description")); //$NON-NLS-1$
			for (IProcessConfigurationElement part : element.getChildren()) {
				String content = part.getAttribute("content"); //$NON-NLS-1$
				if ("subject".equals(part.getName())) //$NON-NLS-1$
					template.setSubject(content);
				else if ("plainTextBody".equals(part.getName())) //$NON-NLS-1$
					template.setPlainTextBody(content);
				else if ("htmlBody".equals(part.getName())) //$NON-NLS-1$
					template.setHTMLBody(content);
			}
			templates.add(template);
		}
		return templates;
	}

	/** One template of each description, the HTML body being the plain one in a pre element. */
	public static List<EmailTemplate> getDefaultTemplates(LocalizationContext context) {
		List<EmailTemplate> templates = new ArrayList<EmailTemplate>();
		for (TemplateDescription description : TemplateDescription.values()) {
			EmailTemplate template = new EmailTemplate(description.fId);
			template.setName(description.fName);
			template.setDescription(description.fName);
			template.setSubject(description.fSubject);
			template.setPlainTextBody(description.fBody);
			template.setHTMLBody("<pre>" + description.fBody + "</pre>"); //$NON-NLS-1$ //$NON-NLS-2$
			templates.add(template);
		}
		return templates;
	}

	/** Sorts by name. */
	public static void sortTemplates(List<EmailTemplate> templates) {
		Collections.sort(templates, new Comparator<EmailTemplate>() {
			public int compare(EmailTemplate a, EmailTemplate b) {
				return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
			}
		});
	}

	/** The element name under which a template is stored, and read back by readTemplates. */
	private static final String EMAIL_TEMPLATE = "emailTemplate"; //$NON-NLS-1$

	/** The template as an emailTemplate element, in the form that readTemplates reads. */
	public static XMLMemento writeTemplateToNewMemento(EmailTemplate template) {
		XMLMemento memento = XMLMemento.createWriteRoot(EMAIL_TEMPLATE);
		memento.putString("id", template.getID()); //$NON-NLS-1$
		memento.putString("name", template.getName()); //$NON-NLS-1$
		memento.putString("description", template.getfDescription()); //$NON-NLS-1$
		memento.createChild("subject").putString("content", template.getSubject()); //$NON-NLS-1$ //$NON-NLS-2$
		memento.createChild("plainTextBody").putString("content", template.getPlainTextBody()); //$NON-NLS-1$ //$NON-NLS-2$
		memento.createChild("htmlBody").putString("content", template.getHTMLBody()); //$NON-NLS-1$ //$NON-NLS-2$
		return memento;
	}
}
