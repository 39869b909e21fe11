// Stand-in for the host platform's IReportInfo: declared from the calls that the work item service makes.
package com.ibm.team.process.common.advice;

public interface IReportInfo {

	/** An IStatus severity. */
	int getSeverity();

	/** Sets the IStatus severity: OK or INFO leaves the operation to run. */
	void setSeverity(int severity);

	/** The one-line message of the finding. */
	String getSummary();

	default String getDescription() {
		return null;
	}

	/** The kind of the finding (such as a denied permission's). */
	String getIdentifier();
}
