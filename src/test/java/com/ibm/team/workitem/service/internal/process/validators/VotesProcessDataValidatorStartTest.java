package com.ibm.team.workitem.service.internal.process.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.service.internal.HostTests;

/** A process change of the seeded project area, judged by the declared process data validators: the voting attributes. */
public class VotesProcessDataValidatorStartTest extends HostTests {

	/**
	 * The two voting attribute ids; the validator treats them as a pair.
	 */
	private static final String SCORE = "com.ibm.team.workitem.attribute.voting.score"; //$NON-NLS-1$
	private static final String VOTERS = "com.ibm.team.workitem.attribute.voting.upvoters"; //$NON-NLS-1$

	/** Saves the seeded specification, where the work item types' configuration holds the voting attributes of the tasks, with the text replaced; answers the refusal, or null. */
	private static String save(String text, String replacement) throws Exception {
		// The specification is read fresh from the content store on each call, so the replacements
		// of one call never carry into the next.
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		IProjectArea area = projectArea(fHost);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(area.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		try {
			// If the text is not found, replace leaves the specification unchanged and the save is
			// expected to pass.
			IProjectArea saved = (IProjectArea) process.saveProcessSpecification(area, out.toString("UTF-8").replace(text, replacement)); //$NON-NLS-1$
			// An accepted save gives the project area a new state id.
			assertNotEquals(area.getStateId(), saved.getStateId());
			return null;
		} catch (ProcessDataValidationException e) {
			// A refused save leaves the stored project area at its old state id.
			assertEquals(area.getStateId(), projectArea(fHost).getStateId());
			return e.getMessage();
		}
	}

	private static String attribute(String id) {
		return "<customAttribute id=\"" + id + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void votingAttributesOfTheWrongTypeOrHalfAPairAreRefused() throws Exception {
		String score = "id=\"" + SCORE + "\" name=\"Votes\" type=\"integer\""; //$NON-NLS-1$ //$NON-NLS-2$
		// Only the type of the score attribute definition is changed, from integer to string.
		assertEquals("The attribute " + SCORE + " must be of type integer.", save(score, score.replace("integer", "string"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Only the score reference is removed from every category, yet the message names both
		// attributes: half a pair counts as the pair missing for the task category.
		assertEquals("The attributes " + SCORE + " and " + VOTERS + " are missing for the work item category task.", save(attribute(SCORE), "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String defect = "<customAttributes category=\"defect\">"; //$NON-NLS-1$
		// Adding both attributes of the right types to the defect category is accepted, so save
		// answers null.
		if (save(defect, defect + attribute(SCORE) + attribute(VOTERS)) != null)
			fail("the pairs of the right types are refused"); //$NON-NLS-1$
	}
}
