// Stand-in for the host platform's AbstractMigrationHandler: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractMigrationHandler {

	public void start() {
		}

	public Object getLog() {
		return null;
	}

	public IItem preSave(IItem arg0, boolean arg1, IUnknownProperties arg2) throws TeamRepositoryException {
		return null;
	}

	public IStatus postAddTables() throws TeamRepositoryException {
		return null;
	}

	public String getVersionOfExportedData() {
		return null;
	}

	public boolean getCurrentVersion() {
		return false;
	}

	public IStatus postImport() {
		return null;
	}

	public Object getConfigurationProperty(String arg0) {
		return null;
	}

	public Object getService(Class<IQueryService> arg0) {
		return null;
	}
}
