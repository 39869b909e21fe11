// Stand-in for the host platform's EmailTemplateDTO: a bean for one email template (id, name, description, subject, bodies).
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for an email template whose six string fields are set and read back unchanged; unset ones
 * stay null.
 */
public class EmailTemplateDTO {

	private String fId;
	private String fName;
	private String fDescription;
	private String fSubject;
	private String fPlainTextBody;
	private String fHtmlBody;


	public void setId(String arg0) {
		this.fId = arg0;
	}

	public String getId() {
		return fId;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	public String getName() {
		return fName;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setSubject(String arg0) {
		this.fSubject = arg0;
	}

	public String getSubject() {
		return fSubject;
	}

	public void setPlainTextBody(String arg0) {
		this.fPlainTextBody = arg0;
	}

	public String getPlainTextBody() {
		return fPlainTextBody;
	}

	public void setHtmlBody(String arg0) {
		this.fHtmlBody = arg0;
	}

	public String getHtmlBody() {
		return fHtmlBody;
	}
}
