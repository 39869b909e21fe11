package com.ibm.team.workitem.service.internal.connector;

/**
 * Answers the stored user name and password of a credentials id, for connectors that sign in to
 * other servers.
 */
public interface IAuthenticationService {

	/**
	 * A plain holder with public fields and no checks, so either field may be left null.
	 */
	public static class LoginCredentials {
		public String username;
		public String password;
	}

	/**
	 * @param credentialsId the id of the stored credentials
	 * @return the credentials, or null if none are stored under the id
	 */
	LoginCredentials getLoginCredentials(String credentialsId);
}
