package com.ibm.team.workitem.service.internal.valueset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.repository.service.host.ProcessStore;
import com.ibm.team.workitem.common.internal.IValueSetService;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.LiteralDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.common.internal.valuesetproviders.HttpFilteredValueSetProvider;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The value set of an attribute through the value set service that the start serves.
 */
public class ValueSetServiceTest extends HostTests {

	@Test
	public void enumerationAttributeOffersItsLiteralsThatAreNotArchived() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IValueSetService service = (IValueSetService) fHost.getService(IValueSetService.class.getName());
		ValueSetDTO valueSet = service.getValueSet(server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)), projectArea, "priority", null); //$NON-NLS-1$ //$NON-NLS-2$
		// The status message is the assertion message, so a failure shows why the value set was
		// not computed.
		assertEquals(valueSet.getStatus().getMessage(), IStatus.OK, valueSet.getStatus().getSeverity());
		List<String> ids = new ArrayList<String>();
		for (LiteralDTO literal : valueSet.getValueSet())
			ids.add(literal.getId());
		// the archived literal is not offered
		assertEquals("[priority.literal.high, priority.literal.low]", ids.toString()); //$NON-NLS-1$
	}

	/** An HTTP filtered value set provider reading the contributors' mail addresses (where they have one) from a page of the running host. */
	private static String provider(String path) {
		// The XPath keeps only User elements whose emailAddress has text. local-name() matches
		// regardless of the namespace prefix the page uses. The name column takes the element's
		// first attribute, and the mail column gives each row's value.
		return "<valueSetProvider id=\"users\" providerId=\"" + HttpFilteredValueSetProvider.class.getName() + "\" url=\"" + fHost.getPublicUri() + path //$NON-NLS-1$ //$NON-NLS-2$
				+ "\" xpath=\"//*[local-name()='User'][*[local-name()='emailAddress']/text()]\" resultColumn=\"mail\"><column id=\"name\" xpath=\"@*\"/><column id=\"mail\" xpath=\"*[local-name()='emailAddress']\"/></valueSetProvider>"; //$NON-NLS-1$
	}

	private static List<String> ids(ValueSetDTO valueSet) {
		// Each helper call first requires an OK status, so a list is never compared for a failed
		// lookup.
		assertEquals(valueSet.getStatus().getMessage(), IStatus.OK, valueSet.getStatus().getSeverity());
		List<String> ids = new ArrayList<String>();
		for (LiteralDTO literal : valueSet.getValueSet())
			ids.add(literal.getId());
		return ids;
	}

	@Test
	public void httpProviderFetchesItsValuesThroughTheDataConnector() throws Exception {
		IProjectArea projectArea = projectArea(fHost);
		IWorkItemServer server = (IWorkItemServer) fHost.getService(IWorkItemServer.class.getName());
		IValueSetService service = (IValueSetService) fHost.getService(IValueSetService.class.getName());
		IWorkItem workItem = server.createWorkItem2(server.findWorkItemType(projectArea, "defect", null)); //$NON-NLS-1$
		// The provider is wrapped in a root element. The filter "j r" replaces ${filter} in the
		// URL, and the log shows it encoded as j+r.
		ValueProviderTestResultDTO tried = service.testHttpFilteredValueSetProvider(workItem, projectArea, "<c>" + provider("oslc/users.xml?q=${filter}") + "</c>", "j r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(tried.getLog(), "[jdoe@localhost, jroe@localhost]", ids(tried.getValueSet()).toString()); //$NON-NLS-1$
		assertTrue(tried.getLog(), tried.getLog().contains("Found 2 rows.") && tried.getLog().contains("users.xml?q=j+r")); //$NON-NLS-1$ //$NON-NLS-2$
		// the log is HTML: the request's lines as the connector marks them up, the document read as its text
		assertTrue(tried.getLog(), tried.getLog().contains("<br>Accept: application/xml") && tried.getLog().contains("&lt;rtc_cm:emailAddress&gt;jdoe@localhost&lt;/rtc_cm:emailAddress&gt;")); //$NON-NLS-1$ //$NON-NLS-2$
		// A path the host does not serve yields an ERROR status in the value set rather than an
		// exception.
		tried = service.testHttpFilteredValueSetProvider(workItem, projectArea, "<c>" + provider("service/no.such.Service") + "</c>", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(IStatus.ERROR, tried.getValueSet().getStatus().getSeverity());
		// a REST list of the host, asked as XML: its entries in one root
		String literals = "<c><valueSetProvider id=\"priorities\" providerId=\"" + HttpFilteredValueSetProvider.class.getName() + "\" url=\"" + fHost.getPublicUri() //$NON-NLS-1$ //$NON-NLS-2$
				+ "service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/enumerationValues?enumerationId=priority&amp;includeArchived=${filter}&amp;projectAreaItemId=" //$NON-NLS-1$
				+ projectArea.getItemId().getUuidValue() + "\" xpath=\"/response/values\" resultColumn=\"id\"><column id=\"id\" xpath=\"id\"/></valueSetProvider></c>"; //$NON-NLS-1$
		assertEquals("[priority.literal.high, priority.literal.low]", ids(service.testHttpFilteredValueSetProvider(workItem, projectArea, literals, "false").getValueSet()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// without columns, a row's value is its first column as the connector names them by the row's hierarchy
		literals = literals.replace("/response/values\" resultColumn=\"id\"><column id=\"id\" xpath=\"id\"/></valueSetProvider>", "/response/values/id\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[priority.literal.high, priority.literal.low]", ids(service.testHttpFilteredValueSetProvider(workItem, projectArea, literals, "false").getValueSet()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// without columns, an empty element (the unassigned user's mail address) gives no value
		String addresses = provider("oslc/users.xml").replaceFirst(" xpath=.*", " xpath=\"//*[local-name()='emailAddress']\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[jdoe@localhost, jroe@localhost]", ids(service.testHttpFilteredValueSetProvider(workItem, projectArea, "<c>" + addresses + "</c>", null).getValueSet()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// an attribute whose value set provider the project area's process configuration names
		ProcessStore process = (ProcessStore) PlatformProxy.unwrap(fHost.getService(IProcessServerService.class.getName()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IContentService) fHost.getService(IContentService.class.getName())).retrieveContent(projectArea.getProcessData().get(ProcessStore.SPECIFICATION_KEY), out);
		// The stored specification is read as UTF-8, and the provider configuration is inserted
		// right after its first data element.
		process.saveProcessSpecification(projectArea, out.toString("UTF-8").replaceFirst("<data>", "<data><configuration-data id=\"com.ibm.team.workitem.configuration.providers\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ provider("oslc/users.xml") + "<attribute id=\"severity.note\" valueSetProvider=\"users\"/></configuration-data>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The "users" URL has no ${filter}, so the filter "j" does not narrow the result, and both
		// addresses come back.
		assertEquals("[jdoe@localhost, jroe@localhost]", ids(service.getValueSet(workItem, projectArea, "severity.note", "j")).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An attribute the configuration names no provider for still offers its enumeration
		// literals.
		assertEquals("[priority.literal.high, priority.literal.low]", ids(service.getValueSet(workItem, projectArea, "priority", "j")).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
