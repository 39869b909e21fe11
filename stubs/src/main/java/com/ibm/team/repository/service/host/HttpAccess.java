// Stand-in for the host platform's outbound HTTP service, behind IHttpService: its clients send GET,
// POST and PUT requests with java.net.HttpURLConnection and read the whole answer. A signed-in client
// (getHttpClient(true)) signs nothing: the host's own URLs (the Jetty server of the start, its public
// URI http://127.0.0.1:<port>/) are open, and no single sign-on to other servers is rebuilt. Note for
// other developers: the service reaches this class through PlatformProxy by method name and
// parameters; add a public method here (add only) when a caller needs one, and do not make these
// classes implement the interfaces.
package com.ibm.team.repository.service.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.team.calm.foundation.common.HttpHeaders;
import com.ibm.team.repository.common.TeamRepositoryException;

public class HttpAccess {

	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	public Client getHttpClient(boolean authenticated) {
		return new Client();
	}

	/** A client (IHttpClient). */
	public static class Client {

		public Response performGet(String url, HttpHeaders headers) throws TeamRepositoryException {
			return perform("GET", url, null, null, headers); //$NON-NLS-1$
		}

		public Response performPost(String url, String content, String contentType, HttpHeaders headers) throws TeamRepositoryException {
			return perform("POST", url, content, contentType, headers); //$NON-NLS-1$
		}

		public Response performPut(String url, String content, String contentType, HttpHeaders headers) throws TeamRepositoryException {
			return perform("PUT", url, content, contentType, headers); //$NON-NLS-1$
		}

		private static Response perform(String method, String url, String content, String contentType, HttpHeaders headers) throws TeamRepositoryException {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(method);
				if (headers != null)
					for (String[] header : headers.getHeaders())
						connection.addRequestProperty(header[0], header[1]);
				if (content != null) {
					if (contentType != null)
						connection.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(content.getBytes(charset(contentType)));
					}
				}
				int status = connection.getResponseCode();
				InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null) {
					try (InputStream stream = in) {
						stream.transferTo(body);
					}
				}
				HttpHeaders responseHeaders = new HttpHeaders();
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
					if (header.getKey() != null)
						for (String value : header.getValue())
							responseHeaders.addHeader(header.getKey(), value);
				return new Response(status, body.toByteArray(), responseHeaders);
			} catch (IOException e) {
				throw new TeamRepositoryException(method + ' ' + url + ": " + e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}

	/** An answer read whole (IHttpClient.IResponse). */
	public static class Response {
		private final int fStatus;
		private final byte[] fBody;
		private final HttpHeaders fHeaders;

		Response(int status, byte[] body, HttpHeaders headers) {
			fStatus = status;
			fBody = body;
			fHeaders = headers;
		}

		public int getStatusCode() {
			return fStatus;
		}

		public Reader getResponseReader() {
			return new InputStreamReader(getResponseStream(), charset(fHeaders.getValue("Content-Type"))); //$NON-NLS-1$
		}

		public InputStream getResponseStream() {
			return new ByteArrayInputStream(fBody);
		}

		public HttpHeaders getResponseHeaders() {
			return fHeaders;
		}
	}

	/** The charset a content type names, else UTF-8. */
	static Charset charset(String contentType) {
		Matcher matcher = contentType == null ? null : CHARSET.matcher(contentType);
		return matcher != null && matcher.find() ? Charset.forName(matcher.group(1).trim()) : StandardCharsets.UTF_8;
	}
}
