// Stand-in for the host platform's EmailTemplate: one notification template (subject, plain text and HTML body) by its id.
package com.ibm.team.workitem.common.internal.emailtemplates;

public class EmailTemplate {

	private final String fID;
	private String fName;
	private String fDescription;
	private TemplatePart fSubject = new TemplatePart(""); //$NON-NLS-1$
	private TemplatePart fPlainTextBody = new TemplatePart(""); //$NON-NLS-1$
	private TemplatePart fHTMLBody = new TemplatePart(""); //$NON-NLS-1$

	public EmailTemplate(String id) {
		fID = id;
	}

	public String getID() {
		return fID;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getfDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public String getSubject() {
		return fSubject.getContent();
	}

	public void setSubject(String subject) {
		fSubject = new TemplatePart(subject);
	}

	public String getPlainTextBody() {
		return fPlainTextBody.getContent();
	}

	public void setPlainTextBody(String body) {
		fPlainTextBody = new TemplatePart(body);
	}

	public String getHTMLBody() {
		return fHTMLBody.getContent();
	}

	public void setHTMLBody(String body) {
		fHTMLBody = new TemplatePart(body);
	}

	public TemplatePart getSubjectPart() {
		return fSubject;
	}

	public TemplatePart getPlainTextBodyPart() {
		return fPlainTextBody;
	}

	public TemplatePart getHTMLBodyPart() {
		return fHTMLBody;
	}
}
