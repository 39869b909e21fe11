/*
 * Imports one work item given as a map from string keys to lists of string values.
 */
package com.ibm.team.workitem.service.internal.importer;

import java.util.List;
import java.util.Map;

public interface IWorkItemImporter {
	
	public void importWorkItem(Map<String, List<String>> workItem) throws RestClientException;

}
