// Stand-in for the host platform's work item connector API: what an HTTP connector request asks for (where, how to sign in, which rows and columns to read, where to log).
package com.ibm.team.workitem.api.common.connectors;

public class HttpConnectorParameters {

	public String url;
	public String xpath;
	public String[] columnXpaths;
	public String[] columnIds;
	public ILog log;

	public String userName;
	public String password;
	public String credentialsId;
	public boolean useBasicAuthentication;
	public boolean useFormAuthentication;
	public String formBasedAuthenticationLoginURL;
	public String formBasedAuthenticationUsernameInputName;
	public String formBasedAuthenticationPasswordInputName;
	public boolean useOAuth;
	public boolean ignoreInvalidCertificates;
}
