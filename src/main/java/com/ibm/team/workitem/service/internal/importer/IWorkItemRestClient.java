/*
 * REST query telling whether mail import is enabled for a given contributor, failing with
 * RestClientException.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.workitem.service.internal.importer.oslc.IContributor;

public interface IWorkItemRestClient {
	
	public boolean isMailImporterEnabled(IContributor contributorHandle) throws RestClientException;

}
