/*
 * Callbacks for generating change events when project areas change, given as an array, or when one
 * project area is initialized.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProjectChangeEventGenerator
{
    public void projectAreasChanged(IProjectAreaHandle[] projectAreas) throws TeamRepositoryException;

    public void projectAreaInitialized(IProjectAreaHandle projectArea) throws TeamRepositoryException;
}
