// Stand-in for the host platform's outbound HTTP service: hands out clients for requests to other servers, signed in (OAuth) or not.
package com.ibm.team.calm.foundation.server;

import com.ibm.team.calm.foundation.common.IHttpClient;

public interface IHttpService {

	IHttpClient getHttpClient(boolean authenticated);
}
