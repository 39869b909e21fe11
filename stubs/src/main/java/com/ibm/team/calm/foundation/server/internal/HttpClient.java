// Stand-in for the host platform's HttpClient: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.internal;

import com.ibm.team.calm.foundation.common.HttpHeaders;

public abstract class HttpClient {

	public void setAuthenticateAsApplication(boolean arg0) {
		}

	public Object performPost(String arg0, String arg1, String arg2, HttpHeaders arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}
}
