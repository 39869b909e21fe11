// Stand-in for the host platform's MailMessage: one rendered notification mail (subject, plain and HTML body) for one recipient.
package com.ibm.team.workitem.common.internal.emailtemplates;

public class MailMessage {

	private final String fSubject;
	private final String fPlainContent;
	private final String fHtmlContent;
	private final Recipient fRecipient;

	public MailMessage(String subject, String plainContent, String htmlContent, Recipient recipient) {
		fSubject = subject;
		fPlainContent = plainContent;
		fHtmlContent = htmlContent;
		fRecipient = recipient;
	}

	public String getSubject() {
		return fSubject;
	}

	public String getPlainContent() {
		return fPlainContent;
	}

	public String getHtmlContent() {
		return fHtmlContent;
	}

	public Recipient getRecipient() {
		return fRecipient;
	}
}
