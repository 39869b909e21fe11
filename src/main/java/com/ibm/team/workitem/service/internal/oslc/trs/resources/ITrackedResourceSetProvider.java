package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.Collection;

/**
 * A provider to be implemented by model classes of the various data domains. The resource handled by this provider should be a collection {@link IPagedResource}, which entries are
 * offered to the client by the synchronized Tracked Resource Set, together with the changes of those entries (to be seen by the client via {@link ChangesResource}).
 */
public interface ITrackedResourceSetProvider {

    /**
     * Provides, in the context of the resource handled by this provider {@link IPagedResource}, all the resources with the properties necessary to always satisfy the filtering options provided by
     * the Tracked Resource Set.
     *
     * @param context the context of the parent resource
     * @param parameters to filter base resources test on resource properties
     *
     * @return paged resource base
     */
    public IPagedResource getBase(ResourceContext context, RequestParameters parameters);

    /**
     * Provides the tracked by the Tracked Resource Set resource change categories. The change events in the change log, which do not belong to any of those categories will be ignored.
     *
     * @return the tracked change event categories indentifiers
     */
    public Collection<String> getChangeCategories();

    /**
     * Provides for a change event the resource to be provided by Tracked Resource Set to the client replacing that change event. The resource is used by client to get the information about the
     * change and to synchronize by adding, removing and updating its synchronized resources. The change event for which this provider does not provide the change resource shall be ignored as
     * possiblely to be irrelevant to the client. Note that passed change event not necessarily belongs to one of the change categories defined by {@link #getChangeCategories()}. It's delegate's
     * responsibility to make this distinction and to return <code>null</code> for change events not belonging to tracked ones.
     *
     * @param changeEvent which represents the change to map to the Tracked Resource Set changes
     * @return the change resource, or <code>null</code> if the change event is to be ignored
     */
    public IResource getChangeResource(IChangeEvent changeEvent);
}
