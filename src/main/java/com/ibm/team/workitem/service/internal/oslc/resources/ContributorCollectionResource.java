/*
 * Presents contributor items as a collection resource titled with the localized users string. Both
 * constructors hand ItemCollectionResource the same item type, the name "contributor" and that
 * title together with the auditable, query and contributor services. The first leaves the members
 * for the base class to determine; the second supplies an in-memory collection of contributor
 * handles.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.Collection;

public class ContributorCollectionResource extends ItemCollectionResource {

    // Full collection
    public ContributorCollectionResource(ResourceContext context, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
        super(context, IContributor.ITEM_TYPE, "contributor", Messages.getClientString("ContributorCollectionResource.TITLE_USERS"), auditableServer, queryServer, contributorService); //$NON-NLS-1$//$NON-NLS-2$
    }

    // In-memory collection
    public ContributorCollectionResource(ResourceContext context, Collection<IContributorHandle> collection, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
        // The handles are passed through unchanged, so the collection's order and any duplicates
        // are those of the caller's collection.
        super(context, IContributor.ITEM_TYPE, "contributor", Messages.getClientString("ContributorCollectionResource.TITLE_USERS"), collection, auditableServer, queryServer, contributorService); //$NON-NLS-1$, //$NON-NLS-2$
    }

}
