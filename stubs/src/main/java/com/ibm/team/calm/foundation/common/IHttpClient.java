// Stand-in for the host platform's outbound HTTP client (signed-in requests to other servers).
package com.ibm.team.calm.foundation.common;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.Reader;

public interface IHttpClient {

	IResponse performGet(String url, HttpHeaders headers) throws TeamRepositoryException;

	public interface IResponse {

		int getStatusCode();

		Reader getResponseReader() throws TeamRepositoryException;
	}
}
