/*
 * Tests the e-mail template service served by the started host. It renders template text against
 * one work item that is created once for the whole class. Each request names the template id, the
 * change event type and the output format, and uses the authenticated contributor as both modifier
 * and recipient. Unknown template ids and change event types must be refused with an exception.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IEmailTemplateService;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateEvaluationResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateTestDTO;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and renders notification templates through the served
 * e-mail template service against a work item saved through the work item server.
 */
public class EmailTemplateServiceTest extends HostTests {

	/**
	 * Set once in setUpClass and shared by both tests, so the tests must not change the work item.
	 */
	private static IEmailTemplateService fService;
	private static IWorkItem fWorkItem;

	@BeforeClass
	public static void setUpClass() throws Exception {
		fService = (IEmailTemplateService) fHost.getService(IEmailTemplateService.class.getName());
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IProjectArea projectArea = null;
		projectArea = HostTests.projectArea(fHost);
		IWorkItemType type = server.findWorkItemType(projectArea, "defect", null); //$NON-NLS-1$
		IWorkItem workItem = server.createWorkItem2(type);
		// saved straight into the platform's store: the template service only reads it
		fWorkItem = (IWorkItem) ((IRepositoryItemService) fHost.getService(IRepositoryItemService.class.getName())).saveItem(workItem);
	}

	/**
	 * Because the authenticated contributor is both modifier and recipient, $recipient.name
	 * renders as that user's name, "Jane Doe" on this host.
	 */
	private static MailTemplateTestDTO request(String templateId, String template, String changeEvent, boolean html) {
		IContributorHandle me = ((AbstractService) fService).getAuthenticatedContributor();
		MailTemplateTestDTO dto = new MailTemplateTestDTO();
		dto.setTemplateID(templateId);
		dto.setTemplate(template);
		dto.setChangeEventType(changeEvent);
		dto.setWorkItem(fWorkItem);
		dto.setModifier(me);
		dto.setRecipient(me);
		dto.setHTML(html);
		return dto;
	}

	@Test
	public void rendersAWorkItemChangeTemplateForTheRecipient() throws Exception {
		// An unknown variable does not stop rendering. "$unknown" is left in the output as written
		// and reported as one exception.
		MailTemplateEvaluationResultDTO result = fService.generateOutputForTemplate(request("workItemChange", "To $recipient.name: $unknown", "WORKITEM_CREATION", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("To Jane Doe: $unknown", result.getTemplate()); //$NON-NLS-1$
		assertEquals(1, result.getExceptions().size());
		// Without a change event and in plain text, the messagesAtMe template renders with no
		// exceptions.
		result = fService.generateOutputForTemplate(request("messagesAtMe", "$recipient.name", null, false)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Jane Doe", result.getTemplate()); //$NON-NLS-1$
		assertTrue(result.getExceptions().isEmpty());
	}

	@Test
	public void unknownTemplateOrChangeEventIsRefused() throws Exception {
		// Neither the template id "other" nor the change event WORKITEM_MOVED with workItemChange
		// is accepted.
		for (MailTemplateTestDTO dto : new MailTemplateTestDTO[] { request("other", "$workItem.title", null, false), //$NON-NLS-1$ //$NON-NLS-2$
				request("workItemChange", "$workItem.title", "WORKITEM_MOVED", false) }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				fService.generateOutputForTemplate(dto);
				// The AssertionError from fail() is not a TeamRepositoryException, so it is not
				// caught and ends the test as a failure.
				fail();
			} catch (TeamRepositoryException e) {
				// expected
			}
		}
	}
}
