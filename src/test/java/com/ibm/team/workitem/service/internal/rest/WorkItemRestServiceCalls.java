package com.ibm.team.workitem.service.internal.rest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.team.repository.service.host.HostMain;

/**
 * Calls the work item REST service of a started host over HTTP, for the tests of its methods.
 */
final class WorkItemRestServiceCalls {

	private WorkItemRestServiceCalls() {
	}

	/**
	 * Calls the service's method of the name (GET, or POST with the form) and answers its JSON, null
	 * for an empty answer; any other status than 200 fails with the status and the answer.
	 */
	static Object call(HostMain host, String method, String name, String... parameters) throws Exception {
		// Parameters alternate name and value; only values are URL-encoded, so names must already
		// be URL-safe.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2)
			form.append(form.length() > 0 ? "&" : "").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String url = "http://127.0.0.1:" + host.getPort() + "/service/com.ibm.team.workitem.common.internal.rest.IWorkItemRestService/" + name; //$NON-NLS-1$ //$NON-NLS-2$
		// A GET carries the form in the URL and a POST as its body; any other method sends
		// neither.
		HttpURLConnection connection = (HttpURLConnection) new URL("GET".equals(method) ? url + '?' + form : url).openConnection(); //$NON-NLS-1$
		connection.setRequestMethod(method);
		if ("POST".equals(method)) { //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = connection.getOutputStream()) {
				// URLEncoder output is plain ASCII, so US-ASCII bytes are enough.
				out.write(form.toString().getBytes(StandardCharsets.US_ASCII));
			}
		}
		// Reading the response code sends the request; on a failure the answer is in the error
		// stream, not the input stream.
		if (connection.getResponseCode() != 200)
			throw new AssertionError(connection.getResponseCode() + " " + new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$
		try (InputStream in = connection.getInputStream()) {
			byte[] body = in.readAllBytes();
			// Reading as Object yields maps, lists, strings, numbers and booleans, which the tests
			// cast as they expect.
			return body.length == 0 ? null : new ObjectMapper().readValue(body, Object.class);
		}
	}
}
