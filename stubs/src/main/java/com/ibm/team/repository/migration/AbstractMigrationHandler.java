// Stand-in for the host platform's AbstractMigrationHandler: the base of a migration handler, which the repository runs on each item while it imports data exported by an older version.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import org.eclipse.core.runtime.IStatus;
import org.apache.commons.logging.Log;

public abstract class AbstractMigrationHandler extends AbstractService {

	public void start() {
		}

	public Log getLog() {
		return null;
	}

	public IItem preSave(IItem arg0, boolean arg1, IUnknownProperties arg2) throws TeamRepositoryException {
		return null;
	}

	public IStatus postAddTables() throws TeamRepositoryException {
		return null;
	}

	private String fVersionOfExportedData;
	private String fCurrentVersion;

	/** Set by the migration before it runs the handler: the data version of the export and of this repository. */
	public void setVersions(String versionOfExportedData, String currentVersion) {
		fVersionOfExportedData = versionOfExportedData;
		fCurrentVersion = currentVersion;
	}

	public String getVersionOfExportedData() {
		return fVersionOfExportedData;
	}

	public String getCurrentVersion() {
		return fCurrentVersion;
	}

	public IStatus postImport() throws TeamRepositoryException {
		return null;
	}

	protected IStatus createOKStatus() {
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}

	public Object getConfigurationProperty(String arg0) {
		return null;
	}

}
