// Stand-in for the host platform's IDescription: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IDescription {

	/** The detailed description's content, or null. */
	com.ibm.team.repository.common.IContent getDetails();

	String getSummary();

	void setSummary(String summary);
}
