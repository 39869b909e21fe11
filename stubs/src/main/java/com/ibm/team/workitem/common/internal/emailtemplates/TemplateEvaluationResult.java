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
}
