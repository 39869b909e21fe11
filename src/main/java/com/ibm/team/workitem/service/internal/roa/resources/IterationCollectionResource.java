/*
 * Fixes the generic item collection to iteration items, with "interval" as the attribute type and
 * a localized title, so its queries run through ItemCollectionQuerySupport over iterations.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Resource representing a collection of iterations.
 */
public class IterationCollectionResource extends ItemCollectionResource {

    public IterationCollectionResource(ResourceContext context, IAuditableCommon auditableCommon, IQueryCommon queryCommon) {
        super(context, IIteration.ITEM_TYPE, "interval", Messages.getClientString("IterationCollectionResource.TITLE_DELIVERABLES"), auditableCommon, queryCommon); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
