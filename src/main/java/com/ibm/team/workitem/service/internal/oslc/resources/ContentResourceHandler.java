/*
 * Builds ContentResource objects either for a request already routed by path or for an IContent
 * the caller already holds. For a held IContent it makes its own ResourceContext by binding the
 * content UUID into the path template registered under HANDLER_ID, so the resource carries the
 * same path a direct request would. The content and team content services are looked up anew each
 * time a resource is created.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource handler for IContent
 *
 * This resource handler is always in relation to another resource (e.g. WorkitemResource) and is responsible
 * for noting its context.
 */
public class ContentResourceHandler extends AbstractService implements IResourceHandler {

    private static final String HANDLER_ID= "com.ibm.team.repository.resourceHandler.content"; //$NON-NLS-1$

    @Override
    public IResource getResource(ResourceContext context) {
        // The cast selects the private overload; with null content the resource resolves its
        // content later from the path variable.
        return getResource(context, (IContent) null);
    }

    private IResource getResource(ResourceContext context, IContent content) {
        return new ContentResource(context, content, (IContentService) getService(IContentService.class), (ITeamContentService) getService(ITeamContentService.class));
    }

    @Override
    public IResource getResourceFor(String regType, Object object) {
        // Create a resource for the data
        if (object instanceof IContent) {
            IContent content= (IContent) object;
            // The content is handed over directly, so the resource never has to fetch it by id.
            return getResource(createContext(content), content);
        }

        // Any object that is not an IContent, including null, is declined with null.
        return null;
    }

    private ResourceContext createContext(IContent content) {
        // Bind content Id
        Map<String, String> bindings= new HashMap<String, String>();
        // The key must match ContentResource.VAR_ID, because that is the variable ContentResource
        // reads when it resolves content by path.
        bindings.put(ContentResource.VAR_ID, content.getContentId().getUuidValue());

        VariablePath path= ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        IPath scPath= path.bind(bindings);

        // The context pairs the concrete bound path with the template's variable path.
        return new ResourceContext(scPath, path.getVariablePath());
    }

}
