/*
 * Finds the item service description for a project area, version string and domain.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;

public interface IItemServiceDescriptionProvider {
    IItemServiceDescription getServiceDescription(IProjectArea projectArea, String version, String domain);
}
