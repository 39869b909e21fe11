/*
 * Creates a new work item importer for a repository URL and credentials, rejecting any null
 * argument with an IllegalArgumentException before anything is built.
 */
package com.ibm.team.workitem.service.internal.importer.impl;

import com.ibm.team.workitem.service.internal.importer.IWorkItemImporter;
import com.ibm.team.workitem.service.internal.importer.IWorkItemImporterFactory;

public class WorkItemImporterFactory implements IWorkItemImporterFactory {

	public IWorkItemImporter getImporter(String repositoryURL, String userName,
			String password) {
		if(repositoryURL == null){
    		throw new IllegalArgumentException("The repositoryURL argument cannot be null");
    	}
    	
    	if(userName == null){
    		throw new IllegalArgumentException("The userName argument cannot be null");
    	}
    	
    	if(password == null){
    		throw new IllegalArgumentException("The password argument cannot be null");
    	}	
    	
    	// Each importer builds its own attribute tables, so importers returned by separate calls
    	// share no cached lookups.
    	return new WorkItemImporter(repositoryURL, userName, password);
	}

}
