// Stand-in for the host platform's IWorkItemTemplateHandle: a work item template of a project area (id, name, description, variables).
package com.ibm.team.workitem.common.template;

public interface IWorkItemTemplateHandle {

	String getId();

	String getName();

	String getDescription();

	java.util.List<IAttributeVariable<?>> getVariables();
}
