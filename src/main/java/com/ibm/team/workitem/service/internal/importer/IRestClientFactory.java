/*
 * Builds the importer's two REST clients from a base URL and user credentials. CLIENT_FACTORY
 * holds one shared RestClientFactory, created when the interface initializes.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.workitem.service.internal.importer.impl.RestClientFactory;
import com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient;

public interface IRestClientFactory {
	public static IRestClientFactory CLIENT_FACTORY = new RestClientFactory();
	
	public IOSLCCMClient getOSLCCMClient(String baseURL, String userId, String password);
	
	public IWorkItemRestClient getWorkItemRestClient(String baseURL, String userId, String password);

}
