/*
 * Checks the delta validators that judge a saved process specification of a project area made with
 * the seeded area's process. Class setup adds the area "Customized" from fShared. save() reads
 * that area's stored specification through the content service, replaces text and saves it through
 * the unwrapped ProcessStore; it answers null when the change is accepted and the validation
 * message when it is refused. Accepted saves move fArea to the new state, so later saves build on
 * them. Refused saves leave fArea as it was.
 */
package com.ibm.team.workitem.service.internal.delta.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * A process change of a project area that shares the seeded area's process: the declared delta
 * validators judge its changes to the enumerations, presentations and work item types.
 */
public class DeltaValidatorsTest extends HostTests {

	/**
	 * fArea is replaced after each accepted save; fShared stays the seeded area.
	 */
	private static IProjectArea fArea, fShared;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fShared = projectArea(fHost);
		// The second argument is the area whose process the new area shares.
		fArea = (IProjectArea) fHost.addProjectArea("Customized", fShared); //$NON-NLS-1$
	}

	/** Saves the area's specification with the text replaced; answers the refusal, or null. */
	private static String save(String text, String replacement) throws Exception {
		// PlatformProxy.unwrap answers the ProcessStore behind the service, which provides
		// saveProcessSpecification.
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(fArea.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		try {
			// String.replace changes every occurrence of text; when text is absent, the
			// specification is saved unchanged.
			fArea = (IProjectArea) process.saveProcessSpecification(fArea, out.toString("UTF-8").replace(text, replacement)); //$NON-NLS-1$
			return null;
		} catch (ProcessDataValidationException e) {
			return e.getMessage();
		}
	}

	@Test
	public void additionsThatTheValidatorsAllowAreSaved() throws Exception {
		String low = "<literal id=\"priority.literal.low\" name=\"Low\"/>"; //$NON-NLS-1$
		// Each addition here builds on the one before, because every accepted save updates fArea.
		assertNull(save(low, low + "<literal id=\"priority.literal.medium\" name=\"Medium\"/>")); //$NON-NLS-1$
		String enumerations = "<configuration-data xmlns=\"http://com.ibm.team.workitem/enumerations\" id=\"com.ibm.team.workitem.configuration.enumerations\">"; //$NON-NLS-1$
		assertNull(save(enumerations, enumerations + "<enumeration attributeTypeId=\"risk\" name=\"Risk\"/>")); //$NON-NLS-1$
		String owner = "<presentation attributeId=\"owner\" kind=\"com.ibm.team.workitem.kind.contributor\"/>"; //$NON-NLS-1$
		assertNull(save(owner, owner + "<presentation attributeId=\"priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>")); //$NON-NLS-1$
		String types = "<configuration-data id=\"com.ibm.team.workitem.configuration.workItemTypes\">"; //$NON-NLS-1$
		assertNull(save(types, types + "<customAttributes category=\"defect\"/>")); //$NON-NLS-1$
	}

	/** A change that the shared area makes to its own process is no customization of the area made with it: that area's additions are still saved. */
	@Test
	public void theSharedAreasOwnChangesAreNotCustomizations() throws Exception {
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(fShared.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// The shared specification is kept so that the finally block can restore it for the other
		// tests.
		String shared = out.toString("UTF-8"), old = "<literal id=\"priority.literal.old\" name=\"Old\" archived=\"true\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
		// The same renaming of High to Top is refused when made in the customized area (see
		// otherChangesAreRefused), but here the shared area makes it in its own process.
		process.saveProcessSpecification(fShared, shared.replace("name=\"High\"", "name=\"Top\"")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			assertNull(save(old, old + "<literal id=\"priority.literal.lowest\" name=\"Lowest\"/>")); //$NON-NLS-1$
		} finally {
			process.saveProcessSpecification(fShared, shared);
		}
	}

	@Test
	public void otherChangesAreRefused() throws Exception {
		// Renaming an existing literal modifies a child of the enumerations configuration, which
		// is refused.
		assertEquals("Configuration data com.ibm.team.workitem.configuration.enumerations: the child elements of <configuration-data id = \"com.ibm.team.workitem.configuration.enumerations\"> cannot be modified.", //$NON-NLS-1$
				save("name=\"High\"", "name=\"Top\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Adding an attribute element inside an enumeration is refused, even though adding
		// literals is accepted.
		assertEquals("Configuration data com.ibm.team.workitem.configuration.enumerations: the element <attribute> cannot be added to <enumeration>.", //$NON-NLS-1$
				save("<literal id=\"priority.literal.high\"", "<attribute id=\"a\"/><literal id=\"priority.literal.high\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Adding a section is refused, because the presentations configuration accepts no child
		// elements.
		assertEquals("Configuration data com.ibm.team.workitem.editor.configuration.presentations: the element <configuration-data id = \"com.ibm.team.workitem.editor.configuration.presentations\"> cannot accept child elements.", //$NON-NLS-1$
				save("<section id=\"discussion\"", "<section id=\"more\" title=\"More\"/><section id=\"discussion\"")); //$NON-NLS-1$ //$NON-NLS-2$
		// Adding a new work item type is refused, whereas a customAttributes element under the
		// same configuration data is accepted.
		assertEquals("Configuration data com.ibm.team.workitem.configuration.workItemTypes: the element <type> cannot be added to <configuration-data id = \"com.ibm.team.workitem.configuration.workItemTypes\">.", //$NON-NLS-1$
				save("workItemTypes\">", "workItemTypes\"><type id=\"story\" name=\"Story\" category=\"task\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
