/*
 * Gives resource handlers a way to build a resource context that addresses one stored item by its
 * UUID.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * Base class for resource handlers.
 *
 */
public class AbstractResourceHandler extends AbstractService {

    /**
     * Looks up the path template registered for handlerId and binds its "id" variable to the
     * item's UUID string. It returns a context with the request's repository URL, the concrete
     * path and the template. The item is dereferenced, so it must not be null.
     */
    protected ResourceContext createItemContext(String handlerId, IItemHandle item) {
        Map<String, String> bindings = new HashMap<> ();
        bindings.put("id", item.getItemId().getUuidValue()); //$NON-NLS-1$
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(handlerId);
        IPath actualPath = variablePath.bind(bindings);
        return new ResourceContext(getRequestRepositoryURL(), actualPath, variablePath.getVariablePath());
    }
 
}
