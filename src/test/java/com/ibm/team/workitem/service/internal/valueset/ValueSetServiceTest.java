package com.ibm.team.workitem.service.internal.valueset;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.internal.IValueSetService;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.LiteralDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.service.IWorkItemServer;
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
		assertEquals(valueSet.getStatus().getMessage(), IStatus.OK, valueSet.getStatus().getSeverity());
		List<String> ids = new ArrayList<String>();
		for (LiteralDTO literal : valueSet.getValueSet())
			ids.add(literal.getId());
		// the archived literal is not offered
		assertEquals("[priority.literal.high, priority.literal.low]", ids.toString()); //$NON-NLS-1$
	}
}
