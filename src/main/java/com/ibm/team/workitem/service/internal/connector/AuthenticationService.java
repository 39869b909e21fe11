/*
 * Looks up a username and password by id in the login.credentials config property, whose entries
 * are separated by ### and split into id, username and password by |||.
 */
package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.repository.service.AbstractService;

public class AuthenticationService extends AbstractService implements IAuthenticationService {

    @Override
    public LoginCredentials getLoginCredentials(String credentialsId) {
    	
    	String allCredentials = getStringConfigProperty("login.credentials");
    	if (allCredentials != null) {
    		for (String credential : allCredentials.split("###")) {
    			String[] triple = credential.split("\\|\\|\\|");
    			// Entries without exactly three parts are skipped; the first entry with a matching
    			// id wins.
    			if (triple.length == 3 && triple[0].equals(credentialsId)) {
    				LoginCredentials credentials = new LoginCredentials();
    				credentials.username = triple[1];
    				credentials.password = triple[2];
    				return credentials;
    			}
    		}
    		return null;
    	} else {
    		return null;
    	}
    }
}
