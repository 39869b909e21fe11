// Stand-in for the host platform's IWorkItemTemplate: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.template;

public interface IWorkItemTemplate extends IWorkItemTemplateHandle {
	String getId();

	String getName();

	String getDescription();

	com.ibm.team.repository.common.IContributorHandle getOwner();

	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();

	boolean hasVariables();

	java.util.List<IAttributeVariable<?>> getVariables();

	/** The template's XML. */
	String getContent();
}
