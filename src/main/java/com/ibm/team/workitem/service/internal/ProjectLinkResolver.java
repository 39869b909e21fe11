/*
 * Resolves a project area's project links once through the supplied IAuditableCommon service and
 * caches the list on the instance, so later calls return it without asking the service again.
 * hasProjectLink works from that cached list, so links added after the first resolution are not
 * seen by the same instance.
 */
package com.ibm.team.workitem.service.internal;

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

public class ProjectLinkResolver {
    private final IProjectAreaHandle fProjectArea;
    /**
     * Null means not yet resolved; after the first call it is never null again, because "no links"
     * is cached as an empty list.
     */
    private List<IProjectLink> fProjectLinks;

    public ProjectLinkResolver(IProjectAreaHandle projectArea) {
        fProjectArea = projectArea;
        fProjectLinks=null;
    }

    public List<IProjectLink> getActiveProjectLinks(IAuditableCommon service) throws TeamRepositoryException {
        if (fProjectLinks != null) {
            return fProjectLinks;
        }
        // The first fetch loads only the projectLinks property of the project area, since that is
        // all this class reads from it.
        ItemProfile<IProjectArea> profile = ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] {ProcessCommon.getPropertyName(IProjectArea.class, "projectLinks")}); //$NON-NLS-1$
        IProjectArea projectArea = service.resolveAuditable(fProjectArea, profile, null);
        if (projectArea != null && projectArea.getProjectLinks().length > 0){
            @SuppressWarnings("unchecked")
			ItemProfile<IProjectLink> projectLinkProfile = ItemProfile.createFullProfile(IProjectLink.ITEM_TYPE);
            // The area holds only link handles, so a second call resolves them with a full profile
            // to make getLinkType available.
            fProjectLinks = service.resolveAuditables(Arrays.asList(projectArea.getProjectLinks()), projectLinkProfile, null);
        }
        else{
        	// Caching an immutable empty list lets a missing area or an area without links skip
        	// the fetch on repeat calls.
        	fProjectLinks=Collections.emptyList();
        }
        return fProjectLinks;
    }

    public boolean hasProjectLink(IAuditableCommon service, String projectLinkType)  throws TeamRepositoryException {
    	List<IProjectLink> projectlinks=getActiveProjectLinks(service);
    	for (IProjectLink projectLink : projectlinks){
    		if(projectLink.getLinkType().equals(projectLinkType)){
    			return true;
    		}
    	}
    	return false;
    }
}
