// Stand-in for the host platform's AbstractProcessMigrationHelper: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractProcessMigrationHelper {

	public String migrateSpecification(String arg0, String arg1) throws TeamRepositoryException {
		return null;
	}

	public String getExportedVersion(String arg0) {
		return null;
	}

	public String getCurrentVersion(String arg0) {
		return null;
	}

	public Object getContext() {
		return null;
	}

	public String getNewLine(String arg0) {
		return null;
	}

	public ProcessSpecificationModel createSpecificationModel(String arg0) {
		return null;
	}
}
