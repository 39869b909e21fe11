/*
 * Resolves the project links of one project area through an IAuditableCommon service and caches
 * the result. getActiveProjectLinks first fetches the area with a profile limited to its project
 * links, then fully resolves those link handles; later calls return the cached list without
 * contacting the service.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A utility to resolve and cache the project links of a project area.
 */
public class ProjectLinkResolver {

    private final IProjectAreaHandle fProjectArea;
    /**
     * Stays null until a call completes, so an exception in resolution leaves it null and the next
     * call retries; after that it is never null.
     */
    private List<IProjectLink> fProjectLinks;

    public ProjectLinkResolver(IProjectAreaHandle projectArea) {
        fProjectArea = projectArea;
        fProjectLinks = null;
    }

    public List<IProjectLink> getActiveProjectLinks(IAuditableCommon service) throws TeamRepositoryException {
        if (fProjectLinks != null)
            return fProjectLinks;

        ItemProfile<IProjectArea> profile = ItemProfile.createProfile(IProjectArea.ITEM_TYPE,
            new String[] { ProcessCommon.getPropertyName(IProjectArea.class, "projectLinks") }); //$NON-NLS-1$
        IProjectArea projectArea = (IProjectArea) service.resolveAuditable(fProjectArea, profile, null);
        // A missing area or zero links caches an empty list, which skips the second request.
        if (projectArea != null && projectArea.getProjectLinks().length > 0) {
            fProjectLinks = service.resolveAuditables(Arrays.asList(projectArea.getProjectLinks()),
                ItemProfile.createFullProfile(IProjectLink.ITEM_TYPE), null);
        } else {
            fProjectLinks = Collections.emptyList();
        }
        return fProjectLinks;
    }
}
