// Stand-in for the host platform's IProjectScoped: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IProjectScoped {

	IProjectAreaHandle getProjectArea();
}
