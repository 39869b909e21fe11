// Stand-in for the host platform's ExportLocations: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.util;

public abstract class ExportLocations {

	public enum ExportType {
		CSV, HTML
	}
}
