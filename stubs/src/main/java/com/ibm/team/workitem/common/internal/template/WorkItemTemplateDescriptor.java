// Stand-in for the host platform's WorkItemTemplateDescriptor: what a new work item template is made
// of: id, project area, name, description, variables and the work items it copies.
package com.ibm.team.workitem.common.internal.template;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplateDescriptor;

public class WorkItemTemplateDescriptor implements IWorkItemTemplateDescriptor {

	private final String fId;
	private final IProjectAreaHandle fProjectArea;
	private String fName;
	private String fDescription;
	private List<IAttributeVariable> fVariables = new ArrayList<IAttributeVariable>();
	private List<IWorkItem> fWorkItems = new ArrayList<IWorkItem>();

	public WorkItemTemplateDescriptor(String id, IProjectAreaHandle projectArea) {
		fId = id;
		fProjectArea = projectArea;
	}

	public String getId() {
		return fId;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public List<IAttributeVariable> getVariables() {
		return fVariables;
	}

	public void setVariables(List<IAttributeVariable> variables) {
		fVariables = variables;
	}

	public List<IWorkItem> getWorkItems() {
		return fWorkItems;
	}

	public void setWorkItems(List<IWorkItem> workItems) {
		fWorkItems = workItems;
	}
}
