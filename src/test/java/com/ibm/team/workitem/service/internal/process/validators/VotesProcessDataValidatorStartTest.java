package com.ibm.team.workitem.service.internal.process.validators;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.service.IProcessDataValidatorContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in with its seed, and validates the seeded project area's process
 * specification as the host does on a process change: read from the host's content store.
 */
public class VotesProcessDataValidatorStartTest extends HostTests {

	@Test
	public void seededProcessSpecificationIsReadFromTheContentStoreAndPasses() throws Exception {
		Object[] areas = (Object[]) ((IProcessServerService<?>) fHost.getService(IProcessServerService.class.getName())).findProcessAreas(null, null, null);
		IProjectArea projectArea = (IProjectArea) areas[0];
		final IContentService contents = (IContentService) fHost.getService(IContentService.class.getName());
		final int[] reads = new int[1];
		IContentService counted = (IContentService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IContentService.class }, (proxy, method, args) -> {
			reads[0]++;
			return method.invoke(contents, args);
		});
		VotesProcessDataValidator validator = new VotesProcessDataValidator();
		validator.setContext((IProcessDataValidatorContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProcessDataValidatorContext.class }, (proxy, method, args) -> counted));
		validator.validateProcessData(null, projectArea, null);
		assertEquals(1, reads[0]);
	}
}
