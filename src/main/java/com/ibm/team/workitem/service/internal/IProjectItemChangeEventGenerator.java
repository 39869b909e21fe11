/*
 * Generates change events for one project area by comparing its changed state against its original
 * state.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProjectItemChangeEventGenerator
{
    public void generateChangeEvents(IProjectArea changedProjectArea, IProjectArea originalProjectArea)
        throws TeamRepositoryException;
}
