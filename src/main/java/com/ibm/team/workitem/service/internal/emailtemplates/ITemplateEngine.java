package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplatePart;

import java.util.Map;

/**
 * Evaluates templates against a set of values.
 */
public interface ITemplateEngine {

	/**
	 * Evaluates the given template.
	 * @param context Key-value pairs representing the values in the template
	 * @param template The template to evaluate.
	 * @return The result of the evaluation of the template based on the given context.
	 */
	public abstract TemplateEvaluationResult evaluate(Map<String, Object> context, TemplatePart template);
}
