package com.ibm.team.workitem.service.internal.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.repository.service.host.HostMain;
import com.ibm.team.workitem.api.common.connectors.ConnectorException;
import com.ibm.team.workitem.api.common.connectors.HttpConnectorParameters;
import com.ibm.team.workitem.api.common.connectors.IResponse;
import com.ibm.team.workitem.service.internal.HostTests;

/**
 * The connectors as the host runs them: the authentication service reads its credentials from the
 * configuration properties that the start hands it, and the HTTP connector reaches the repository's
 * own URLs through the host's HTTP service.
 */
public class HostConnectorTest {

	private static HostMain fHost;
	private static HttpConnector fConnector;

	@BeforeClass
	public static void startHost() throws Exception {
		System.setProperty("login.credentials", "tracker|||alice|||secret###broken|||x"); //$NON-NLS-1$ //$NON-NLS-2$
		fHost = HostTests.start();
		fConnector = new HttpConnector();
		fConnector.setRequiredService(IHttpService.class, fHost.getService(IHttpService.class.getName()));
	}

	@AfterClass
	public static void stopHost() throws Exception {
		System.clearProperty("login.credentials"); //$NON-NLS-1$
		fHost.stop();
	}

	@Test
	public void credentialsComeFromTheConfiguration() {
		IAuthenticationService service = (IAuthenticationService) fHost.getService(IAuthenticationService.class.getName());
		assertEquals("secret", service.getLoginCredentials("tracker").password); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(null, service.getLoginCredentials("broken")); //$NON-NLS-1$
	}

	private static HttpConnectorParameters params(String path) {
		HttpConnectorParameters params = new HttpConnectorParameters();
		params.url = fHost.getPublicUri() + path;
		params.useOAuth = true;
		params.xpath = "//title"; //$NON-NLS-1$
		params.columnXpaths = new String[] { "." }; //$NON-NLS-1$
		params.columnIds = new String[] { "text" }; //$NON-NLS-1$
		return params;
	}

	@Test
	public void signedInGetReadsTheRepositorysOwnPages() throws Exception {
		IResponse response = fConnector.get(params("service/com.ibm.team.workitem.service.internal.roa.IRestService/docs/index.html")); //$NON-NLS-1$
		assertEquals("Work item REST resources", response.next().getById("text")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			fConnector.get(params("service/no.such.Service/x")); //$NON-NLS-1$
			fail();
		} catch (ConnectorException expected) {
			// a refused request is no document
		}
	}
}
