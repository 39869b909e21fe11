// Stand-in for the host platform's BaseProjectAreaQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.query;

public abstract class BaseProjectAreaQueryModel {
	public static class ProjectAreaQueryModel {
	}
}
