// Stand-in for the host platform's SSL helper: a TLS context that trusts what the given trust manager accepts.
package com.ibm.team.repository.transport.client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLContextUtil {

	public static SSLContext createSSLContext(TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		context.init(null, new TrustManager[] { trustManager }, null);
		return context;
	}
}
