// Stand-in for the host platform's Resolution: a resolution of a workflow in a project area, shown as an enumeration literal.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import java.net.URL;

public class Resolution extends WorkflowLiteral {

	public Resolution(IProjectAreaHandle projectArea, String workflowId, String identifier, String name, URL iconURL) {
		super(projectArea, workflowId, identifier, name, iconURL);
	}
}
