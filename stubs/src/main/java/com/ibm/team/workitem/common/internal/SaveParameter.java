// Stand-in for the host platform's SaveParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public class SaveParameter {

	public Object getAttachments() {
		return null;
	}
}
