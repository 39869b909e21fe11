// Stand-in for the host platform's IWorkItemTemplateDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.template;

public interface IWorkItemTemplateDescriptor {
	String getId();

	String getName();

	String getDescription();

	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();
}
