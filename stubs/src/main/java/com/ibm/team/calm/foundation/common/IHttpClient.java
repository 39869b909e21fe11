// Stand-in for the host platform's outbound HTTP client (signed-in requests to other servers).
package com.ibm.team.calm.foundation.common;

import java.io.IOException;
import java.io.InputStream;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.Reader;

public interface IHttpClient {

	IResponse performGet(String url, HttpHeaders headers) throws TeamRepositoryException;

	public interface IResponse {

		int getStatusCode();

		Reader getResponseReader() throws TeamRepositoryException;

		InputStream getResponseStream() throws IOException;

		HttpHeaders getResponseHeaders();
	}

	IResponse performPost(String url, String content, String contentType, HttpHeaders headers) throws TeamRepositoryException;

	IResponse performPut(String url, String content, String contentType, HttpHeaders headers) throws TeamRepositoryException;

	/** A request answered with an error status; the response tells which. */
	public static class HttpAccessException extends TeamRepositoryException {
		private static final long serialVersionUID = 1L;
		private final IResponse fResponse;

		public HttpAccessException(String message, IResponse response) {
			super(message);
			fResponse = response;
		}

		public IResponse getResponse() {
			return fResponse;
		}
	}
}
