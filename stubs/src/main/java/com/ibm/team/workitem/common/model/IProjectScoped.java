// Stand-in for the host platform's IProjectScoped: an item that belongs to a project area (work items, attachments, categories, releases, queries).
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IProjectScoped {

	IProjectAreaHandle getProjectArea();
}
