// Stand-in for the host platform's AbstractModel: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.model;

public abstract class AbstractModel {

	public static String serializeDocument(String arg0) {
		return null;
	}
}
