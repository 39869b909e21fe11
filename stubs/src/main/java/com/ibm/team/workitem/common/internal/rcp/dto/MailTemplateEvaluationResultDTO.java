// Stand-in for the host platform's MailTemplateEvaluationResultDTO: carries a rendered template and the errors (MailTemplateErrorInfoDTO) found.
package com.ibm.team.workitem.common.internal.rcp.dto;

import java.util.ArrayList;
import java.util.List;

public class MailTemplateEvaluationResultDTO {

	private String fTemplate;
	private final List<Object> fExceptions = new ArrayList<Object>();

	public String getTemplate() { return fTemplate; }
	public void setTemplate(String template) { fTemplate = template; }
	public List<Object> getExceptions() { return fExceptions; }
}
