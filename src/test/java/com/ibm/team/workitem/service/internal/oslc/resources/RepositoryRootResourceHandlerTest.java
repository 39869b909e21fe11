package com.ibm.team.workitem.service.internal.oslc.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.host.ItemStore;
import com.ibm.team.repository.service.host.PlatformProxy;
import com.ibm.team.workitem.service.internal.oslc.IOSLCService;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service for the repository root and the
 * tracked resource set base over HTTP, and a project area's work item types and work items.
 */
public class RepositoryRootResourceHandlerTest extends HostTests {

	/** The status and the body of a GET of the path under the OSLC service. */
	private static String[] get(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		int status = connection.getResponseCode();
		// HttpURLConnection.getInputStream throws for a status of 400 or more, so error bodies
		// come from the error stream. That stream may be null when there is no body, which yields
		// an empty string.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), "UTF-8") }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void repositoryRootIsServedAtItsPath() throws Exception {
		String[] answer = get("repository"); //$NON-NLS-1$
		assertEquals("200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains(fHost.getPublicUri() + "oslc/repository")); //$NON-NLS-1$
		for (String type : new String[] { "application/rdf+xml", "application/xml", "text/turtle" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// This goes straight to /oslc/repository, not through the /service/ path. Each RDF
			// media type must carry the authenticated user's URI.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + fHost.getPort() + "/oslc/repository").openConnection(); //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty("Accept", type); //$NON-NLS-1$
			String rdf = new String(connection.getInputStream().readAllBytes(), "UTF-8"); //$NON-NLS-1$
			assertTrue(rdf, rdf.contains("authenticatedUser") && rdf.contains(fHost.getPublicUri() + "users/jdoe")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void trackedResourceSetBaseNeedsTheTRSReadLicence() throws Exception {
		String[] answer = get("trs/base"); //$NON-NLS-1$
		assertEquals("403", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains(AbstractTRSResource.TRS_READ_OP_ID));
		// A dated base page is refused the same way as the base itself.
		assertEquals("403", get("trs/base/2026-01-01T00:00:00Z")[0]); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String projectAreaId() {
		ItemStore items = (ItemStore) PlatformProxy.unwrap(fHost.getService("com.ibm.team.repository.service.IRepositoryItemService")); //$NON-NLS-1$
		// Takes the first project area the store holds; get(0) throws if there is none.
		return ((IItem) items.select(IProjectArea.class::isInstance).get(0)).getItemId().getUuidValue();
	}

	@Test
	public void workItemTypesOfAProjectAreaAreTheConfiguredOnes() throws Exception {
		String projectAreaId = projectAreaId();
		String[] answer = get("types/" + projectAreaId); //$NON-NLS-1$
		assertEquals("200", answer[0]); //$NON-NLS-1$
		assertTrue(answer[1], answer[1].contains("/oslc/types/" + projectAreaId + "/defect\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void workItemCollectionOfAProjectAreaAnswersItsQuery() throws Exception {
		String projectAreaId = projectAreaId();
		String[] answer = get("contexts/" + projectAreaId + "/workitems"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("200", answer[0]); //$NON-NLS-1$
		// The seeded area has no work items, so the query counts 0.
		assertTrue(answer[1], answer[1].contains("\"oslc_cm:totalCount\":0")); //$NON-NLS-1$
	}
}
