// Stand-in for the host platform's workflow literals: what a state and a resolution of a workflow in a project area share.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.Identifier;
import java.net.URL;

public abstract class WorkflowLiteral implements ILiteral {

	private final IProjectAreaHandle fProjectArea;
	private final String fWorkflowId;
	private final String fIdentifier;
	private final String fName;
	private final URL fIconURL;

	protected WorkflowLiteral(IProjectAreaHandle projectArea, String workflowId, String identifier, String name, URL iconURL) {
		fProjectArea = projectArea;
		fWorkflowId = workflowId;
		fIdentifier = identifier;
		fName = name;
		fIconURL = iconURL;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public String getWorkflowId() {
		return fWorkflowId;
	}

	public String getName() {
		return fName;
	}

	public URL getIconURL() {
		return fIconURL;
	}

	public Identifier<? extends ILiteral> getIdentifier2() {
		return Identifier.create(ILiteral.class, fIdentifier);
	}
}
