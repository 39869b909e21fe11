// Stand-in for the host platform's BaseStringExtensionEntryQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model.query;

public abstract class BaseStringExtensionEntryQueryModel {
	public static class ManyStringExtensionEntryQueryModel {
	}
}
