// Stand-in for the host platform's AbstractProcessMigrationHelper: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractProcessMigrationHelper implements IProcessMigrationHelper {

	/** The text with the replacements made; their offsets refer to the text as given. */
	protected String processReplacements(String text, java.util.SortedSet<IProcessMigrationHelper.Replacement> replacements) {
		StringBuilder result = new StringBuilder(text);
		java.util.List<IProcessMigrationHelper.Replacement> list = new java.util.ArrayList<IProcessMigrationHelper.Replacement>(replacements);
		for (int i = list.size() - 1; i >= 0; i--)
			result.replace(list.get(i).start, list.get(i).end, list.get(i).text);
		return result.toString();
	}

	public String migrateSpecification(String arg0, String arg1) throws TeamRepositoryException {
		return null;
	}

	public String getExportedVersion(String arg0) {
		return null;
	}

	public String getCurrentVersion(String arg0) {
		return null;
	}

	/** The migration under way: the process container whose specification is migrated. */
	public interface MigrationContext {
		Object getCurrentContainer();
	}

	public MigrationContext getContext() {
		return null;
	}

	public String getNewLine(String arg0) {
		return null;
	}

	public ProcessSpecificationModel createSpecificationModel(String arg0) {
		return null;
	}
}
