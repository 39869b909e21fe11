// Stand-in for the host platform's WorkItemBuilder: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.setup.builders;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.internal.setup.builders.BuildContext;
import com.ibm.team.rtc.common.internal.setup.builders.IPostSaveHook;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

public abstract class WorkItemBuilder {

	public Object addPostSaveHook(IPostSaveHook<IWorkItem> arg0) {
		return null;
	}

	public IWorkItem createWorkItem(BuildContext arg0) throws TeamRepositoryException {
		return null;
	}

	public Object getContext() {
		return null;
	}

	public boolean artifactExists() {
		return false;
	}

	public Object artifact(IItemType arg0) {
		return null;
	}

	public static final Object PROJECT_AREA = null;

	public static final Object TYPE = null;

	public IWorkItem setWorkItemFields(IWorkItem arg0, BuildContext arg1) {
		return null;
	}

	public Object buildLinks(BuildContext arg0) {
		return null;
	}

	public Object buildAttachments(BuildContext arg0) {
		return null;
	}

	public static final Object IN_PROGRESS = null;

	public static final Object WORKFLOW_ACTION = null;

	public static final Object RESOLVED = null;

	public static final Object SAVE_PARAMS = null;

	public IWorkItem fetchWorkItem(IWorkItem arg0) {
		return null;
	}

	public Object getBuilderValue(Object arg0, IProjectArea arg1) {
		return null;
	}

	public Object getBuilderValue(Object arg0) {
		return null;
	}

	public void addLinks(IWorkItemReferences arg0, Object arg1) {
		}

	public void addAttachments(IWorkItemReferences arg0, Object arg1) {
		}

	public boolean isBuilderValueSet(Object arg0) {
		return false;
	}

	public void setBuilderValue(Object arg0, String arg1) {
		}
}
