/*
 * Dispatches HTTP requests to OSLC resource handlers. Each verb method builds a ResourceRequest
 * and resolves the URI to an IResource through the content-type and handler registries. It then
 * passes the resource to a new RequestHandler bound to the request's repository URL. RequestCache
 * is cleared before and after every request, so cached entries never carry over from one request
 * to the next. PUT runs as PATCH, and a POST can be redirected to another verb by a method
 * override carried in the request.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.workitem.service.internal.oslc.resources.ErrorResource;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw service dispatching HTTP requests to the OSLC resource handlers.
 *
 */
public class OSLCService extends TeamRawService implements IOSLCService {

    /**
     * {@inheritDoc}
     * @see com.ibm.team.repository.service.TeamRawService#perform_GET(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The finally block clears the cache even when resolution or handling throws, so no
        // entries are left behind for later requests on this thread.
        try {
        	RequestCache.clearCache();
            // The wrapped request supplies the parameters used in resource lookup and the data the
            // handler reads.
            ResourceRequest resourceRequest = new ResourceRequest(request);
            IResource resource = getResource(uri, resourceRequest);
            RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
            handler.handleGET(resource, resourceRequest, response);
        } finally {
        	RequestCache.clearCache();
        }
    }

    /**
     * {@inheritDoc}
     * @see com.ibm.team.repository.service.TeamRawService#perform_POST(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Created before the try because the override check needs it. A redirected request is
        // handled entirely by the target perform_ method, which clears the cache itself.
        ResourceRequest resourceRequest = new ResourceRequest(request);
        // Returning here after delegation prevents the same request from also being processed as a
        // POST.
        if (handleMethodOverload(resourceRequest, uri, request, response)) {
        	return;
        }
        try {
        	RequestCache.clearCache();
            // Resolution happens after the override check, so an overridden request resolves the
            // URI only once, inside the delegated method.
            IResource resource = getResource(uri, resourceRequest);
            RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
            handler.handlePOST(resource, resourceRequest, response);
        } finally {
        	RequestCache.clearCache();
        }
    }

    /**
     * {@inheritDoc}
     * @see com.ibm.team.repository.service.TeamRawService#perform_PUT(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Treat put as patch
        perform_PATCH(uri, request, response);
    }

    /**
     * {@inheritDoc}
     * @see com.ibm.team.workitem.service.internal.oslc.IOSLCService#perform_PATCH(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public void perform_PATCH(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
        	RequestCache.clearCache();
            ResourceRequest resourceRequest = new ResourceRequest(request);
            IResource resource = getResource(uri, resourceRequest);
            RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
            handler.handlePATCH(resource, resourceRequest, response);
        } finally {
        	RequestCache.clearCache();
        }
    }

    /**
     * {@inheritDoc}
     * @see com.ibm.team.workitem.service.internal.oslc.IOSLCService#perform_HEAD(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
        	RequestCache.clearCache();
            ResourceRequest resourceRequest = new ResourceRequest(request);
            IResource resource = getResource(uri, resourceRequest);
            RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
            handler.handleHEAD(resource, resourceRequest, response);
        } finally {
        	RequestCache.clearCache();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.IOSLCService#perform_DELETE(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
        	RequestCache.clearCache();
            ResourceRequest resourceRequest = new ResourceRequest(request);
            IResource resource = getResource(uri, resourceRequest);
            RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
            handler.handleDELETE(resource, resourceRequest, response);
        } finally {
        	RequestCache.clearCache();
        }
    }
    
    /**
     * Matches the override without regard to case, so "put" and "PUT" both go to perform_PUT and
     * then to PATCH. A null override, or a value such as "POST" or "HEAD", returns false, and the
     * request continues as an ordinary POST.
     */
    private boolean handleMethodOverload(ResourceRequest resourceRequest, String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String method = resourceRequest.getMethodOverride();
		if (method == null) {
			return false;
		} else if ("PUT".equalsIgnoreCase(method)) { //$NON-NLS-1$
			perform_PUT(path, request, response);
			return true;
		} else if ("GET".equalsIgnoreCase(method)) { //$NON-NLS-1$
			perform_GET(path, request, response);
			return true;
		} else if ("PATCH".equalsIgnoreCase(method)) { //$NON-NLS-1$
			perform_PATCH(path, request, response);
			return true;
		} else if ("DELETE".equalsIgnoreCase(method)) { //$NON-NLS-1$
			perform_DELETE(path, request, response);
			return true;
		} else {
			return false;
		}
	}

    /**
     *
     * @return the resource for the given path
     */
    private IResource getResource(String servletPath, ResourceRequest resourceRequest) {
        // The normalized servlet path from getPath is split into segments, and the registry
        // matches those segments together with the request parameters.
        IPath path = getPath(servletPath);
        try {
            return ResourceHandlerRegistry.getInstance().getResource(path, resourceRequest.getParameters());
        } catch (BadRequestException e) {
            // A BadRequestException is turned into an ErrorResource, so the RequestHandler still
            // writes a response through its normal path instead of the exception escaping.
            return new ErrorResource(e);
        }
    }

    /**
     *
     * @return the IPath for the given servlet path
     */
    private IPath getPath(String servletPath) {
        // The registry's normalized path, not the raw servlet path, is split into an IPath.
        ContentTypeRegistry.TypedPath path = ContentTypeRegistry.getInstance().getTypedPath(servletPath);
        return  new Path(path.getNormalizedPath());
    }
}
