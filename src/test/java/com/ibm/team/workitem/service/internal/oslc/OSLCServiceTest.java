package com.ibm.team.workitem.service.internal.oslc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.service.host.HostMain;

/**
 * Starts the host stand-in on plugin.xml and asks the OSLC service over HTTP.
 */
public class OSLCServiceTest {

	private static HostMain fHost;

	@BeforeClass
	public static void startHost() throws Exception {
		fHost = new HostMain();
		fHost.start(new File("src/main/resources/plugin.xml"), 0); //$NON-NLS-1$
	}

	@AfterClass
	public static void stopHost() throws Exception {
		fHost.stop();
	}

	private static int status(String method, String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + fHost.getPort() + "/service/" + IOSLCService.class.getName() + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		return connection.getResponseCode();
	}

	@Test
	public void startCreatesTheService() {
		assertTrue(fHost.getService(IOSLCService.class.getName()) instanceof OSLCService);
	}

	@Test
	public void pathWithoutResourceHandlerIsNotFound() throws Exception {
		assertEquals(404, status("GET", "nothing/here.json")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(404, status("DELETE", "nothing")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
