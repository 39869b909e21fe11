/*
 * Builds the two REST clients the importer uses, each from a repository URL and credentials. Every
 * call checks that all three arguments are non-null and then constructs a new client, so no
 * instance is shared between calls.
 */
package com.ibm.team.workitem.service.internal.importer.impl;

import com.ibm.team.workitem.service.internal.importer.IRestClientFactory;
import com.ibm.team.workitem.service.internal.importer.IWorkItemRestClient;
import com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient;
import com.ibm.team.workitem.service.internal.importer.oslc.impl.OSLCCMClient;

public class RestClientFactory implements IRestClientFactory {
	 
	
	public IOSLCCMClient getOSLCCMClient(String repositoryURL, String userName, String password) {
		// Only null is rejected; empty strings reach the client constructor unchanged.
		if(repositoryURL == null){
    		throw new IllegalArgumentException("The repositoryURL argument cannot be null");
    	}
    	
    	if(userName == null){
    		throw new IllegalArgumentException("The userName argument cannot be null");
    	}
    	
    	if(password == null){
    		throw new IllegalArgumentException("The password argument cannot be null");
    	}	
    	
    	return new OSLCCMClient(repositoryURL, userName, password);
	}

	
	
	/**
	 * Same checks as getOSLCCMClient, in the same order, so the first null argument decides the
	 * message.
	 */
	public IWorkItemRestClient getWorkItemRestClient(String repositoryURL, String userName, String password) {
		if(repositoryURL == null){
    		throw new IllegalArgumentException("The repositoryURL argument cannot be null");
    	}
    	
    	if(userName == null){
    		throw new IllegalArgumentException("The userName argument cannot be null");
    	}
    	
    	if(password == null){
    		throw new IllegalArgumentException("The password argument cannot be null");
    	}	
    	
    	return new WorkItemRestClient(repositoryURL, userName, password);
	}
}
