// Stand-in for the host platform's IWorkItemType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IWorkItemType {

	Object getIdentifier();

	IProjectAreaHandle getProjectArea();

	Object getCategory();

	Object getCustomAttributes();

	String getDisplayName();

	Object getIconURL();
}
