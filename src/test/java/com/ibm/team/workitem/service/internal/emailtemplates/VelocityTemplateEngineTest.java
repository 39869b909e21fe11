/*
 * Evaluates small templates through the shared engine instance against a one-entry context. One
 * test checks a successful substitution; the other checks that an unknown reference and an
 * unclosed directive come back as error kinds inside the result rather than as thrown exceptions.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.workitem.common.internal.emailtemplates.TemplateErrorInfo;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplatePart;

public class VelocityTemplateEngineTest {

	/**
	 * Only "title" is defined, so any other reference, such as $owner below, counts as unknown.
	 */
	private static final Map<String, Object> CONTEXT = Collections.<String, Object> singletonMap("title", "Crash on save"); //$NON-NLS-1$ //$NON-NLS-2$

	@Test
	public void rendersReferencesFromTheContext() {
		TemplateEvaluationResult result = VelocityTemplateEngine.getInstance().evaluate(CONTEXT, new TemplatePart("Work item: $title")); //$NON-NLS-1$
		assertFalse(result.isError());
		assertEquals("Work item: Crash on save", result.getString()); //$NON-NLS-1$
	}

	@Test
	public void reportsUnknownReferencesAndParseErrors() {
		// The unknown reference gives a result with isError true, and its first error has the type
		// INVALID_REFERENCE.
		TemplateEvaluationResult unknown = VelocityTemplateEngine.getInstance().evaluate(CONTEXT, new TemplatePart("$owner")); //$NON-NLS-1$
		assertTrue(unknown.isError());
		assertEquals(TemplateErrorInfo.ExceptionType.INVALID_REFERENCE, unknown.getErrors().get(0).getType());
		// "#if($title" has no closing parenthesis and no #end, so evaluation reports PARSE_ERROR
		// as the first error.
		TemplateEvaluationResult broken = VelocityTemplateEngine.getInstance().evaluate(CONTEXT, new TemplatePart("#if($title")); //$NON-NLS-1$
		assertEquals(TemplateErrorInfo.ExceptionType.PARSE_ERROR, broken.getErrors().get(0).getType());
	}
}
