// Stand-in for the host platform's AttributeFacadeFactory: makes the facade that maps a project area's internal attributes to their public names.
package com.ibm.team.workitem.common.internal.identifiers;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;

public class AttributeFacadeFactory {

	public AttributeFacadeFactory(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon) {
	}

	public AttributeFacade create(Class<?> registry, Class<?> facade) {
		return null;
	}
}
