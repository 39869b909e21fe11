// Stand-in for the host platform's Attribute: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class Attribute {

	public Object setIdentifier(String arg0) {
		return null;
	}
}
