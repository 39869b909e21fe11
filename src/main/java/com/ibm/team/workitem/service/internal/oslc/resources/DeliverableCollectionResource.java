/*
 * Collection resource of deliverable items: it passes the deliverable item type, the name
 * "deliverable", a localized title and three services to ItemCollectionResource, which produces
 * the collection.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class DeliverableCollectionResource extends ItemCollectionResource {

    public DeliverableCollectionResource(ResourceContext context, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
        super(context, IDeliverable.ITEM_TYPE, "deliverable", Messages.getClientString("DeliverableCollectionResource.TITLE_DELIVERABLES"), auditableServer, queryServer, contributorService); //$NON-NLS-1$, //$NON-NLS-2$
    }

}
