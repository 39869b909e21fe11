// Stand-in for the host platform's ProjectArea: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common;

public abstract class ProjectArea {

	public String getLocale() {
		return null;
	}
}
