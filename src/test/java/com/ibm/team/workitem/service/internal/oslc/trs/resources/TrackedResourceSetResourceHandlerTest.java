package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks for the tracked resource set over HTTP: its
 * licence check stays in force, and the host's licence service always refuses.
 */
public class TrackedResourceSetResourceHandlerTest extends HostTests {

	/**
	 * The connection is returned unopened, so a caller can still set request headers before the
	 * first read sends the request.
	 */
	private static HttpURLConnection get(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		return connection;
	}

	/**
	 * All three TRS paths answer 403, because the licence check stays in force and the host's
	 * licence service refuses every request.
	 */
	@Test
	public void trackedResourceSetChangeLogAndBaseNeedTheTRSReadLicence() throws Exception {
		HttpURLConnection connection = get("trs"); //$NON-NLS-1$
		assertEquals(403, connection.getResponseCode());
		// For a 4xx status HttpURLConnection throws from getInputStream, so the refusal body can
		// only be read from getErrorStream.
		String body = new String(connection.getErrorStream().readAllBytes(), "UTF-8"); //$NON-NLS-1$
		// The refusal must name the TRS read operation id, which shows the request failed the
		// licence check and not some other check.
		assertTrue(body, body.contains(AbstractTRSResource.TRS_READ_OP_ID));
		assertEquals(403, get("trs/changelog").getResponseCode()); //$NON-NLS-1$
		assertEquals(403, get("trs/base").getResponseCode()); //$NON-NLS-1$
	}

	@Test
	public void resolutionShapeOfTheTRSOffersTheWorkflowsResolutions() throws Exception {
		// Both the allowed values of the task type's resolution and the task shape must list the
		// workflow's fixed resolution.
		String task = projectArea(fHost).getItemId().getUuidValue() + "/task"; //$NON-NLS-1$
		for (String path : new String[] { "trs/allowedValues/" + task + "/resolution", "trs/shapes/workitems/" + task }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HttpURLConnection connection = get(path);
			// This header must be set before getInputStream sends the request; setting it after
			// the connection is made throws IllegalStateException.
			connection.setRequestProperty("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
			String body = new String(connection.getInputStream().readAllBytes(), "UTF-8"); //$NON-NLS-1$
			assertTrue(body, body.contains("/resolving.workflow/resolutions/resolving.resolution.fixed\"")); //$NON-NLS-1$
		}
	}
}
