/*
 * Describes a post-save participant by plugin id and identifier, and supplies the participant,
 * which may fail with a registry exception.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.workitem.service.IWorkItemPostSaveParticipant;

public interface IPostSaveParticipantDescriptor {
    public IWorkItemPostSaveParticipant getParticipant() throws TeamServiceRegistryException;

    public String getPluginId();

    public String getIdentifier();
}
