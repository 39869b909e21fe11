/*
 * Creates ContributorResource objects for contributor requests. A request by path goes straight to
 * a new resource; a contributor handle is first turned into a ResourceContext through
 * ResourceUtils.createItemContext with this handler's id, then follows the same path. Any other
 * object is declined with null.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class ContributorResourceHandler extends AbstractService implements IResourceHandler {

    private static final String HANDLER_ID= "com.ibm.team.repository.resourceHandler.contributor"; //$NON-NLS-1$

    @Override
    public IResource getResource(ResourceContext context) {
        // Both services are fetched on every call and passed to the new resource.
        IContributorService contributorService= (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);

        return new ContributorResource(context, contributorService, itemService);
    }

    @Override
    public IResource getResourceFor(String regType, Object object) {
        // Create a resource for the data
        if (object instanceof IContributorHandle) {
            IContributorHandle userHandle= (IContributorHandle) object;
            // Building the context from the handle gives the resource the path a direct request
            // for that contributor would carry.
            ResourceContext context= createUserContext(userHandle);

            return getResource(context);
        }

        return null;
    }

    /**
     * Static, so it can be called without a handler instance; it always uses this handler's id.
     */
    public static ResourceContext createUserContext(IContributorHandle userHandle) {
        return ResourceUtils.createItemContext(HANDLER_ID, userHandle);
    }

}
