/*
 * Exposes iterations as a queried item collection. It sets the iteration item type, the "interval"
 * attribute type and a localized title, and passes no item list. Its children therefore always
 * come from the paged query path of ItemCollectionResource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class IterationCollectionResource extends ItemCollectionResource {

    public IterationCollectionResource(ResourceContext context, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
        super(context, IIteration.ITEM_TYPE, "interval", Messages.getClientString("IterationCollectionResource.TITLE_DELIVERABLES"), auditableServer, queryServer, contributorService); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Reports no location, giving the same null as the inherited collection behaviour.
     */
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

}
