// Stand-in for the host platform's EmailTemplateEvaluationResultRestDTO: a bean for a rendered template and the errors met.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class EmailTemplateEvaluationResultRestDTO {

	private String fTemplate;
	private String fExceptions;


	public void setTemplate(String arg0) {
		this.fTemplate = arg0;
	}

	public String getTemplate() {
		return fTemplate;
	}

	public void setExceptions(String arg0) {
		this.fExceptions = arg0;
	}

	public String getExceptions() {
		return fExceptions;
	}
}
