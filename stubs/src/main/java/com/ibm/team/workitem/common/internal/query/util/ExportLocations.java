// Stand-in for the host platform's ExportLocations: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.util;

public abstract class ExportLocations {

	public enum ExportType {
		CSV, HTML
	}

	/** The location that exports the query's results in the given format, with the given parameters. */
	public static com.ibm.team.repository.common.Location createExportLocation(com.ibm.team.repository.common.IItemHandle query, ExportType type, java.util.Map<String, java.util.List<String>> parameters, String repositoryURI) {
		StringBuilder q = new StringBuilder("format=").append(type.name().toLowerCase()); //$NON-NLS-1$
		if (parameters != null)
			for (java.util.Map.Entry<String, java.util.List<String>> entry : parameters.entrySet())
				for (String value : entry.getValue())
					q.append('&').append(entry.getKey()).append('=').append(value);
		return com.ibm.team.repository.common.Location.itemLocation(query, repositoryURI, q.toString(), null);
	}
}
