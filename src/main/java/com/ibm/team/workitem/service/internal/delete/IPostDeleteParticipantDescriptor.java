/*
 * Describes one registered post-delete participant by its identifier and the plug-in that
 * contributed it, and supplies its implementation, which may fail with a registry exception.
 */
package com.ibm.team.workitem.service.internal.delete;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.workitem.service.IWorkItemPostDeleteParticipant;

public interface IPostDeleteParticipantDescriptor
{
	public IWorkItemPostDeleteParticipant getParticipant() throws TeamServiceRegistryException;
	
	public String getPluginId();

    public String getIdentifier();
}
