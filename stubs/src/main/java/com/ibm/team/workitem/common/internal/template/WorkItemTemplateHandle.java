// Stand-in for the host platform's WorkItemTemplateHandle: a work item template's id, name, description, owner, project area and variables.
package com.ibm.team.workitem.common.internal.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemTemplateDescriptor;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

public class WorkItemTemplateHandle implements IWorkItemTemplateHandle {

	private String fId;
	private String fName;
	private String fDescription;
	private IContributorHandle fOwner;
	private IProjectAreaHandle fProjectArea;
	private final List<IAttributeVariable<?>> fVariables = new ArrayList<IAttributeVariable<?>>();

	public WorkItemTemplateHandle(String id, IProjectAreaHandle projectArea) {
		fId = id;
		fProjectArea = projectArea;
	}

	public WorkItemTemplateHandle(IWorkItemTemplateDescriptor descriptor) {
		this(descriptor.getId(), descriptor.getProjectArea());
		fName = descriptor.getName();
		fDescription = descriptor.getDescription();
		if (descriptor instanceof WorkItemTemplateDescriptor && ((WorkItemTemplateDescriptor) descriptor).getVariables() != null)
			for (IAttributeVariable<?> variable : ((WorkItemTemplateDescriptor) descriptor).getVariables())
				fVariables.add(variable);
	}

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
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

	public IContributorHandle getOwner() {
		return fOwner;
	}

	public void setOwner(IContributorHandle owner) {
		fOwner = owner;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public boolean hasVariables() {
		return !fVariables.isEmpty();
	}

	public List<IAttributeVariable<?>> getVariables() {
		return fVariables;
	}

	public void addVariables(IAttributeVariable<?>[] variables) {
		fVariables.addAll(Arrays.asList(variables));
	}
}
