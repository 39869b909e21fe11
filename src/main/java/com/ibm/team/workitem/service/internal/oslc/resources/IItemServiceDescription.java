/*
 * Describes an item service by identifier, version string and domain, and lists its service
 * descriptors for a requested OSLC version, which can fail with a repository exception.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IItemServiceDescription {
    String getIdentifier();

    String getVersion();

    List<ServiceDescriptor> getServiceDescriptors(Version version) throws TeamRepositoryException;

    String getDomain();
}
