/*
 * Produces labels for category handles. The text hint in the request context chooses between the
 * full hierarchical name and the category's own name. No image is offered.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URL;

public class CategoryLabelProvider extends AbstractServerLabelProvider {

    public CategoryLabelProvider() {
    }

    public URL getImageUrl(Object element) {
        return null;
    }
    
    /**
     * Every hint other than 2, including 0 and 1, takes the else branch, which resolves the
     * category itself and returns only its own name without any parent path.
     */
    public String getText(ServerLabelProviderContext context, Object element) throws TeamRepositoryException {
        
        ICategoryHandle categoryHandle = (ICategoryHandle) element;

        // Text hint 2: full hierarchical category name
        if (2 == context.getTextHint()) {
            // This branch hands the handle straight to the work item service's hierarchical name
            // lookup and does not resolve the category here first.
            IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
            return workItemServer.resolveHierarchicalName(categoryHandle, null);
        } else {
            IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
            ICategory category = (ICategory) auditableServer.resolveAuditable(categoryHandle, ICategory.DEFAULT_PROFILE, null);
            return category.getName();
        }
    }
}
