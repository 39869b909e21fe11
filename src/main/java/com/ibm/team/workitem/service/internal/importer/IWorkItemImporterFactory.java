/*
 * Supplies a work item importer bound to a base URL and credentials. IMPORTER_FACTORY is one
 * shared WorkItemImporterFactory, created when the interface initializes.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.workitem.service.internal.importer.impl.WorkItemImporterFactory;

public interface IWorkItemImporterFactory {
	
	public static IWorkItemImporterFactory IMPORTER_FACTORY = new WorkItemImporterFactory();
	
	public IWorkItemImporter getImporter(String baseURL, String userId, String password);

}
