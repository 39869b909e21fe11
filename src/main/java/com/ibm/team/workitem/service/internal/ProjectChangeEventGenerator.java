/*
 * Turns project area notifications into calls on every generator in
 * ProjectChangeEventGeneratorRegistry. Each generator gets the complete current state of the area
 * and, where one exists, its predecessor state. Both states are fetched fully through the
 * repository item service.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class ProjectChangeEventGenerator extends AbstractService implements IProjectChangeEventGenerator {

	public void projectAreasChanged(IProjectAreaHandle[] projectAreaHandles)
			throws TeamRepositoryException {
        for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
            final IProjectArea currentProjectArea= (IProjectArea)getItemService().fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE);
            // Areas that are not yet initialized are skipped, so their generators receive no
            // events.
            if(currentProjectArea.isInitialized()) {
                IProjectArea previousProjectArea = null;
                // Without a predecessor state, generators get null as the previous area, the same
                // as in projectAreaInitialized.
                if(currentProjectArea.getPredecessorState() != null) {
                    previousProjectArea= (IProjectArea)getItemService().fetchState(currentProjectArea.getPredecessorState(), IRepositoryItemService.COMPLETE);
                }
                for (ProjectChangeEventGeneratorRegistry.ProjectChangeEventGeneratorDescriptor descriptor : ProjectChangeEventGeneratorRegistry.getInstance().getDescriptors()) {
                	descriptor.getImplementation().generateChangeEvents(currentProjectArea, previousProjectArea);	
                }
            }
        }
	}
	
	public void projectAreaInitialized(IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
        // A newly initialized area has no earlier state to compare with, so every generator
        // receives null as the previous area.
        final IProjectArea previousProjectArea = null;
        final IProjectArea currentProjectArea= (IProjectArea)getItemService().fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE);
        for (ProjectChangeEventGeneratorRegistry.ProjectChangeEventGeneratorDescriptor descriptor : ProjectChangeEventGeneratorRegistry.getInstance().getDescriptors()) {
        	descriptor.getImplementation().generateChangeEvents(currentProjectArea, previousProjectArea);
        }
	}

	protected IRepositoryItemService getItemService() {
	    return (IRepositoryItemService)getService(IRepositoryItemService.class);
	}

}
