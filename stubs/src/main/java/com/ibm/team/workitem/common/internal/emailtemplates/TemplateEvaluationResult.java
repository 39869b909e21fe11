// Stand-in for the host platform's TemplateEvaluationResult: the text an e-mail template evaluated to, with the errors found.
package com.ibm.team.workitem.common.internal.emailtemplates;

public class TemplateEvaluationResult {

	private final String fResult;
	private final java.util.List<TemplateErrorInfo> fErrors;

	public TemplateEvaluationResult(String result, java.util.List<TemplateErrorInfo> errors) {
		fResult = result;
		fErrors = errors;
	}

	public String getResult() {
		return fResult;
	}

	public java.util.List<TemplateErrorInfo> getErrors() {
		return fErrors;
	}

	public boolean isError() {
		return fErrors != null && !fErrors.isEmpty();
	}

	public String getString() {
		return fResult;
	}

	/** The result as a transfer object, each error with its row, column, kind and info. */
	public com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO toDTO() {
		com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO dto = new com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO();
		dto.setTemplate(fResult);
		if (fErrors != null) {
			for (TemplateErrorInfo error : fErrors) {
				com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateErrorInfoDTO info = new com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateErrorInfoDTO();
				info.setLine(error.getRow());
				info.setColumn(error.getColumn());
				info.setExceptionType(error.getType().name());
				info.setAdditionalInfo(error.getInfo());
				dto.getExceptions().add(info);
			}
		}
		return dto;
	}
}
