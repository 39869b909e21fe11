/*
 * Creates content resources either from a request context or from an IContent value. For a value,
 * it builds a context whose path binds the content's id into this handler's registered path
 * template. Each resource gets the content service and the team content service looked up from the
 * service framework. When content is supplied up front, the resource skips its own lookup.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class ContentResourceHandler extends AbstractResourceHandler implements
		IResourceHandler {

	private static final String HANDLER_ID = "com.ibm.team.repository.resourceHandler.content";  //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.roa.IResourceHandler#getResource(com.ibm.team.workitem.service.internal.roa.ResourceContext)
	 */
	@Override
	public IResource getResource(ResourceContext context) {
		// No content is known here, so the resource resolves it later from the id path variable.
		return getResource(context, null);
	}

	private IResource getResource(ResourceContext context, IContent content) {
		return new ContentResource(context, content,
				(IContentService) getService(IContentService.class), 
				(ITeamContentService) getService(ITeamContentService.class));
	}

	@Override
	public boolean canHandle(Object value) {
		return value instanceof IContent;
	}

	@Override
	public IResource getResourceFor(Object value) {
		if (!(value instanceof IContent)) {
			return null;
		}
		
		IContent content = (IContent) value;
		ResourceContext context = createContext(content);
		return getResource(context, content);
	}

	private ResourceContext createContext(IContent content) {
		Map<String, String> bindings = new HashMap<String, String>();
		// Binds the content UUID under ContentResource.VAR_ID, the same variable name the resource
		// reads back when it has to fetch content itself.
		bindings.put(ContentResource.VAR_ID, content.getContentId().getUuidValue());
		
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);
		return new ResourceContext(getRequestRepositoryURL(), actualPath, variablePath.getVariablePath());
	}
}
