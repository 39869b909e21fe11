/*
 * Serves HTTP GET, POST, PUT and HEAD for resource paths. It resolves each path through
 * ResourceHandlerRegistry, calls the matching method on the resolved IResource, and copies the
 * resulting IResourceRepresentation onto the servlet response. Each request gets a new
 * ResourceRequest, whose parameters are read before the resource is resolved. handleResponse sets
 * the status and all headers before any body is written, since the servlet response can no longer
 * change headers once output is committed. DELETE always answers 405.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.workitem.service.internal.roa.representations.StatusResourceRepresentation;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This is a bridge between the ROA interface and the basic servlet
 * interface.  It forwards calls to the resources registered with the
 * {@link ResourceHandlerRegistry}.
 * <p>
 * The main job of this class is to translate a ROA
 * {@link IResourceRepresentation} to an HTTP response.
 */
public class RestService extends TeamRawService implements IRestService {
	
	/**
	 * Number of seconds in a year
	 */
	private static final int SECONDS_PER_YEAR = 365 * 24 * 60 * 60;
	
	public RestService() {
	}

	public void perform_GET(String path, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ResourceRequest request = new ResourceRequest(path, req);
		// The registry turns unknown paths into an error resource rather than null, so no null
		// check is needed before calling the verb.
		IResource resource = getResource(path, request.getParameters());
		IResourceRepresentation representation = resource.get(request);
		handleResponse(representation, resp);
	}

	public void perform_POST(String path, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ResourceRequest request = new ResourceRequest(path, req);
		IResource resource = getResource(path, request.getParameters());
		IResourceRepresentation representation = resource.post(request);
		handleResponse(representation, resp);
	}

	public void perform_PUT(String path, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ResourceRequest request = new ResourceRequest(path, req);
		IResource resource = getResource(path, request.getParameters());
		IResourceRepresentation representation = resource.put(request);
		handleResponse(representation, resp);
	}

	public void perform_HEAD(String path, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		ResourceRequest request = new ResourceRequest(path, req);
		IResource resource = getResource(path, request.getParameters());
		/*
		 * GET is used so that the same response headers are produced;
		 * the body is not rendered for a HEAD request.
		 */
		IResourceRepresentation representation = resource.get(request);
		handleResponse(representation, resp, true);
	}

	public void perform_DELETE(String path, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Rejected without resolving the resource.
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
	
	private IResource getResource(String path, RequestParameters parameters) {
		IPath resourcePath = getPath(path);
		// The resource is resolved against the normalized path from getPath, not the raw request
		// path.
		IResource resource = ResourceHandlerRegistry.getInstance().getResource(getRequestRepositoryURL(), resourcePath, parameters);
		return resource;
	}
	
	private void handleResponse(IResourceRepresentation representation, HttpServletResponse resp) throws IOException {
		handleResponse(representation, resp, false);
	}

	private void handleResponse(IResourceRepresentation representation,
			HttpServletResponse resp,
			boolean isHeadRequest) throws IOException {
		// Status comes first so that it is set before any output is rendered.
		resp.setStatus(representation.getStatus());
		if (HttpServletResponse.SC_INTERNAL_SERVER_ERROR == representation.getStatus()) {
			// Only 500 responses from a StatusResourceRepresentation are logged, together with
			// their exception.
			if (representation instanceof StatusResourceRepresentation) {
				StatusResourceRepresentation canRepresentation = (StatusResourceRepresentation)representation;
				getLog().error(Messages.getServerString("RestService.INTERNAL_ERROR"), canRepresentation.getException());
			}
		}
		IPath locationPath = representation.getLocationPath();
		// Location is sent only for 201, 301 and 302, and then as an absolute URI built from the
		// request's repository URL.
		if(locationPath != null && needsLocation(representation.getStatus())) {
			String location = ResourceContext.getAbsoluteURI(getRequestRepositoryURL(), locationPath);
			resp.setHeader("Location", location);
		}
		
		String eTag = representation.getETag();
		if(eTag != null) {
			ServerHttpUtil.setETagHeader(resp, eTag);
		}
		
		Timestamp lastModified = representation.getLastModified();
		if(lastModified != null) {
			resp.setDateHeader("Last-Modified", lastModified.getTime());
		}
		
		int maxAge = representation.getMaxAge();
		// A negative max-age means no Cache-Control or Expires header.
		if(maxAge > -1) {
			// Capped at 31,536,000 seconds.
			if(maxAge > SECONDS_PER_YEAR) {
				maxAge = SECONDS_PER_YEAR;
			}
			resp.setHeader("Cache-Control", String.format("max-age=%d, must-revalidate",maxAge));
			// The multiply is done in long: a year in milliseconds, 31,536,000,000, exceeds int
			// range. With maxAge 60, Expires lands 60,000 ms from now.
			Timestamp expires = new Timestamp(System.currentTimeMillis() + (maxAge * 1000L));
			resp.setHeader("Expires", DateUtils.formatTimeRFC822(expires));
		}
		
		if(!representation.getVaryHeaders().isEmpty()) {
			resp.setHeader("Vary", ResourceUtils.join(representation.getVaryHeaders(), ", "));
		}
		
		// Content-Type is set only when there is a body, including for HEAD, so both verbs send
		// the same headers.
		if (representation.hasContent()) {
			Charset charSet = representation.getCharset();
			String contentTypeHeader = HttpUtil.contentTypeHeader(representation.getContentType().getValue(), charSet != null ? charSet.name() : null);
			resp.setContentType(contentTypeHeader);
			// HEAD skips only the body bytes.
			if (!isHeadRequest)
				representation.render(resp.getOutputStream());
		}
	}

	private boolean needsLocation(int status) {
		if(status == HttpServletResponse.SC_CREATED
				|| status == HttpServletResponse.SC_MOVED_PERMANENTLY
				|| status == HttpServletResponse.SC_MOVED_TEMPORARILY) {
			return true;
		}
		return false;
	}

	private IPath getPath(String path) {
		ContentTypeRegistry.TypedPath typedPath = ContentTypeRegistry.getInstance().getTypedPath(path);
		// This is the same ContentTypeRegistry that ResourceRequest uses for the requested content
		// type; its normalized path is what the handler tree is matched against.
		IPath requestPath = new Path(typedPath.getNormalizedPath());
		return requestPath;
	}
}
