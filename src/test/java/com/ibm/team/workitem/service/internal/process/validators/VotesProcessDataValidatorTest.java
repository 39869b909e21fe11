package com.ibm.team.workitem.service.internal.process.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.service.IProcessDataValidatorContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.service.IContentService;

public class VotesProcessDataValidatorTest {

	private static final String SCORE = "com.ibm.team.workitem.attribute.voting.score"; //$NON-NLS-1$
	private static final String VOTERS = "com.ibm.team.workitem.attribute.voting.upvoters"; //$NON-NLS-1$

	/** Answers each named method with the given value; any other call returns null. */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, final String method, final Object value) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, m, args) -> m.getName().equals(method) ? value : null);
	}

	/** Runs the validator on a project area whose compiled specification is xml, stored in encoding. */
	private static void validate(final String xml, final String encoding) throws Exception {
		IContent content = fake(IContent.class, "getCharacterEncoding", encoding); //$NON-NLS-1$
		IContentService contents = (IContentService) Proxy.newProxyInstance(IContentService.class.getClassLoader(),
				new Class<?>[] { IContentService.class }, (proxy, m, args) -> {
					((OutputStream) args[1]).write(xml.getBytes(Charset.forName(encoding)));
					return null;
				});
		Map<String, IContent> data = new HashMap<String, IContent>();
		if (xml != null)
			data.put("com.ibm.team.internal.process.40.compiled.xml", content); //$NON-NLS-1$
		VotesProcessDataValidator validator = new VotesProcessDataValidator();
		validator.setContext(fake(IProcessDataValidatorContext.class, "getContentService", contents)); //$NON-NLS-1$
		validator.validateProcessData(null, fake(IProjectArea.class, "getProcessData", data), null); //$NON-NLS-1$
	}

	private static String spec(String scoreType, String category) {
		return "<process-specification xmlns='http://com.ibm.team.process'><project-configuration><data>" //$NON-NLS-1$
				+ "<configuration-data id='attributes' xmlns='http://com.ibm.team.workitem/attributes'><attributeDefinitions>" //$NON-NLS-1$
				+ "<attributeDefinition id='" + SCORE + "' type='" + scoreType + "'/>" //$NON-NLS-1$
				+ "<attributeDefinition id='" + VOTERS + "' type='contributorList'/>" //$NON-NLS-1$
				+ "<attributeDefinition id='other' type='string'/></attributeDefinitions></configuration-data>" //$NON-NLS-1$
				+ "<configuration-data id='custom'><customAttributes category='defect'>" + category //$NON-NLS-1$
				+ "</customAttributes></configuration-data></data></project-configuration></process-specification>"; //$NON-NLS-1$
	}

	private static String attr(String id) {
		return "<customAttribute id='" + id + "'/>"; //$NON-NLS-1$
	}

	private static String refusal(String xml) throws Exception {
		try {
			validate(xml, "UTF-8"); //$NON-NLS-1$
		} catch (ProcessDataValidationException e) {
			return e.getMessage();
		}
		fail("accepted"); //$NON-NLS-1$
		return null;
	}

	@Test
	public void acceptsVotingAttributesOfTheRightTypesInPairs() throws Exception {
		validate(spec("integer", attr(SCORE) + attr(VOTERS)), "UTF-16"); //$NON-NLS-1$ //$NON-NLS-2$
		validate(spec("integer", attr("other")), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void refusesWrongTypeAndHalfAPair() throws Exception {
		assertEquals("The attribute " + SCORE + " must be of type integer.", refusal(spec("string", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("The attributes " + SCORE + " and " + VOTERS + " are missing for the work item category defect.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				refusal(spec("integer", attr(VOTERS)))); //$NON-NLS-1$
	}

	@Test
	public void refusesUnparsableSpecificationAndPassesWhatHasNothingToCheck() throws Exception {
		try {
			validate("<process-specification>", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			fail("accepted"); //$NON-NLS-1$
		} catch (ProcessDataValidationException e) {
			assertNotNull(e.getCause());
		}
		validate(null, "UTF-8"); //$NON-NLS-1$
		validate("<process-specification><project-configuration/></process-specification>", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
