/*
 * Serves documentation files bundled under /resources/docs in the workitem service bundle, chosen
 * by the last segment of the request's original path. Only GET is supported; the other methods
 * answer method-not-allowed. A file that cannot be located answers not-found.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.representations.FileContentResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.representations.StatusResourceRepresentation;

import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class DocsResource implements IResource {

	private final static String PATH_TO_DOCS = "/resources/docs";  //$NON-NLS-1$
	
	private final ResourceContext fContext;

	public DocsResource(ResourceContext context) {
		this.fContext = context;
	}

	@Override
	public IResourceRepresentation get(IResourceRequest request) {
		IPath path = new Path(request.getOriginalPath());
		IPath filePath = new Path(PATH_TO_DOCS);
		// Only the final segment is kept, so a request for /x/docs/a/help.html looks up
		// /resources/docs/help.html.
		filePath = filePath.append(path.lastSegment());
		URL url= FileLocator.find("com.ibm.team.workitem.service", filePath);  //$NON-NLS-1$
		// A null URL means the bundle has no such file, which becomes the not-found status.
		if (url == null) {
			return StatusResourceRepresentation.NOT_FOUND;
		}
		return new FileContentResourceRepresentation(url);
	}

	@Override
	public IResourceRepresentation post(IResourceRequest request) {
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}

	@Override
	public IResourceRepresentation put(IResourceRequest request) {
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}

	@Override
	public IResourceRepresentation delete(IResourceRequest request) {
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}

	@Override
	public IPath getPath() {
		return fContext.getPath();
	}

	@Override
	public String getType() {
		return null;
	}

}
