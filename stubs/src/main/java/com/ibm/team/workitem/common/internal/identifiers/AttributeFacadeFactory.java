// Stand-in for the host platform's AttributeFacadeFactory: makes the facade (of the class asked for) that maps a project area's internal attributes to their public names.
package com.ibm.team.workitem.common.internal.identifiers;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;

public class AttributeFacadeFactory {

	private final IProjectAreaHandle fProjectArea;
	private final IWorkItemCommon fWorkItemCommon;

	public AttributeFacadeFactory(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon) {
		fProjectArea = projectArea;
		fWorkItemCommon = workItemCommon;
	}

	/** A facade of that class (constructed with the project area and the work item common) for the project area. */
	public AttributeFacade create(Class<?> registry, Class<?> facade) {
		try {
			return (AttributeFacade) facade.getConstructor(IProjectAreaHandle.class, IWorkItemCommon.class).newInstance(fProjectArea, fWorkItemCommon);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(facade.getName() + " is no attribute facade", e); //$NON-NLS-1$
		}
	}
}
