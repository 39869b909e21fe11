/*
 * Asks IInternalBuilderService for a process definition and compares the answer with what the
 * process service stores. answer requires a 200 and returns the body; stored looks the definition
 * up by process id. The tests show that the default builder process and an archive at a bundle
 * location are each deployed once, with the same answer on a second request. An id or location
 * that deploying cannot satisfy gives 400.
 */
package com.ibm.team.workitem.service.internal.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Asks the builder service that the start serves for a process definition.
 */
public class InternalBuilderServiceTest extends HostTests {

	/**
	 * The query is appended after "processDefinition?", so callers pass only the parameters.
	 */
	private static HttpURLConnection get(String query) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IInternalBuilderService.class.getName() + "/processDefinition?" + query).openConnection(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Answers the body of a 200 answer to the query. */
	private static String answer(String query) throws Exception {
		HttpURLConnection connection = get(query);
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The stored definition of this process id. */
	private static IProcessDefinition stored(String processId) throws Exception {
		// The id is the only lookup argument; the other two are null.
		return ((IProcessService) fHost.getService(IProcessService.class.getName())).findProcessDefinition(processId, null, null);
	}

	@Test
	public void defaultBuilderProcessIsDeployedOnceFromItsBundleFiles() throws Exception {
		// The first request deploys the definition, and its stored item id must appear in the
		// answer.
		String first = answer("processDefinitionId=default.builder.process.ibm.com"); //$NON-NLS-1$
		IProcessDefinition definition = stored("default.builder.process.ibm.com"); //$NON-NLS-1$
		assertTrue(first, first.contains(definition.getItemId().getUuidValue()));
		// The stored process data must include the compiled XML entry.
		assertTrue(definition.getProcessData().containsKey("com.ibm.team.internal.process.40.compiled.xml")); //$NON-NLS-1$
		// A second request answers the same text, so no second definition is deployed.
		assertEquals(first, answer("processDefinitionId=default.builder.process.ibm.com")); //$NON-NLS-1$
	}

	@Test
	public void archiveAtLocationIsImportedOnce() throws Exception {
		// The location is a bundle name followed by a path inside that bundle.
		String query = "processDefinitionId=imported.process&processDefinitionLocation=com.ibm.team.rtc.common/resources/builderProcess/process_state.xml"; //$NON-NLS-1$
		String first = answer(query);
		assertTrue(first, first.contains(stored("imported.process").getItemId().getUuidValue())); //$NON-NLS-1$
		assertEquals(first, answer(query));
	}

	@Test
	public void definitionThatDeployingDoesNotGiveIsRefused() throws Exception {
		// Without a location, an id that deploying does not produce gives 400 and this message.
		HttpURLConnection connection = get("processDefinitionId=unknown.process"); //$NON-NLS-1$
		assertEquals(400, connection.getResponseCode());
		String error = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(error, error.contains("Could not find the process definition.")); //$NON-NLS-1$
		connection = get("processDefinitionId=other.process&processDefinitionLocation=com.ibm.team.rtc.common/no/such.zip"); //$NON-NLS-1$
		assertEquals(400, connection.getResponseCode());
		error = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(error, error.contains("Can not find com.ibm.team.rtc.common/no/such.zip")); //$NON-NLS-1$
		// A location without a bundle-and-path form, and this path, are each refused with 400.
		for (String location : new String[] { "nowhere", "com.ibm.team.workitem.service/resources/builderProcess/process_state.xml" }) { //$NON-NLS-1$ //$NON-NLS-2$
			connection = get("processDefinitionId=other.process&processDefinitionLocation=" + location); //$NON-NLS-1$
			assertEquals(location, 400, connection.getResponseCode());
		}
	}
}
