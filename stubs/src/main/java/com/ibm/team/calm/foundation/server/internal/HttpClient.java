// Stand-in for the host platform's HttpClient: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.internal;

public abstract class HttpClient {

	public void setAuthenticateAsApplication(boolean arg0) {
		}
}
