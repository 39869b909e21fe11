// Stand-in for the host platform's IOAuthConsumerService: sends a request to another (friend) server on behalf of the signed-in user and hands its response to a processor.
package com.ibm.team.repository.service.oauth;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IOAuthConsumerService {

	enum ProviderStatus {
		PROVIDER_RESPONDED, PROVIDER_REQUIRES_AUTH, PROVIDER_NOT_FRIEND
	}

	interface IResponseProcessor {
		void processResponse(HttpResponse response) throws IOException, TeamRepositoryException;
	}

	ProviderStatus send(HttpHost host, HttpRequest request, boolean doNotModifyResponse, IResponseProcessor processor) throws IOException, TeamRepositoryException;
}
