/*
 * Serves HTTP GET, HEAD, POST, PATCH and DELETE for IResource objects. Each public handler first
 * answers an error resource directly, then checks a license when the resource needs one. It gets a
 * representation and fills a ResponseProperties holder with status, validators, caching data,
 * location and rendered content. handleResponse turns that holder into headers and, unless the
 * request is bodyless, writes the body. A failure inside a handler goes to handleError: an
 * IOException is rethrown, a TeamRepositoryException that carries an IResponseResource becomes a
 * status-and-Location reply, and anything else is wrapped in an ErrorResource and rendered.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.oslc.resources.ErrorResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class RequestHandler {
    
    /**
     * The list of potential Vary headers we support.
     */
    private static final List<String> VARY_HEADERS = Collections.unmodifiableList(
            Arrays.asList("Accept", "_mediaType", "_selector", "OSLC-Core-Version")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * Base URI used to build the Location header for created resources and for response resources.
     */
    private final String fPublicRepoURI;

    /**
     * Mutable holder filled by the handlers and read once by handleResponse. fMaxAge defaults to
     * 0, which is above -1, so even 412 and error replies get "max-age=0" caching headers and an
     * Expires of now.
     */
    private static class ResponseProperties {
        private int fStatus;
        private Timestamp fLastModified;
        private String fETag;
        private int fMaxAge;
        private URI fLocation;
        private IResponseContent fResponse;
        private String fVersion;
        private String fContentDisposition;
        private String fContentType;
        private String fContentLength;

        public ResponseProperties(int statusCode) {
            fStatus = statusCode;
        }

        public int getStatus() {
            return fStatus;
        }

        public Timestamp getLastModified() {
            return fLastModified;
        }

        public String getETag() {
            return fETag;
        }

        public String getContentDisposition() {
            return fContentDisposition;
        }

        public String getContentType() {
            return fContentType;
        }

        public String getContentLength() {
            return fContentLength;
        }

        public int getMaxAge() {
            return fMaxAge;
        }

        public URI getLocation() {
            return fLocation;
        }

        public IResponseContent getResponseContent() {
            return fResponse;
        }

        public String getVersion() {
            return fVersion;
        }

        public void setStatus(int status) {
            fStatus = status;
        }

        public void setLastModified(Timestamp lastModified) {
            fLastModified = lastModified;
        }

        public void setETag(String etag) {
            fETag = etag;
        }

        public void setContentDisposition(String disposition) {
            fContentDisposition = disposition;
        }

        public void setContentType(String type) {
            fContentType = type;
        }

        public void setContentLength(String length) {
            fContentLength = length;
        }

        public void setMaxAge(int maxAge) {
            fMaxAge = maxAge;
        }

        public void setLocation(URI location) {
            fLocation = location;
        }

        public void setResponseContent(IResponseContent response) {
            fResponse = response;
        }

        public void setVersion(String version) {
            fVersion = version;
        }
    }

    public RequestHandler(String publicRepoURI) {
        fPublicRepoURI = publicRepoURI;
    }

    public void handleGET(IResource resource, IResourceRequest request, HttpServletResponse response) throws IOException {
        handleGET(resource, request, response, false);
    }

    /**
     * HEAD takes the same path as GET, but with bodyless set, so headers including Content-Type
     * are written and the body is not.
     */
    public void handleHEAD(IResource resource, IResourceRequest request, HttpServletResponse response) throws IOException {
        handleGET(resource, request, response, true);
    }

    /**
     * Steps run in this order: error check, license check, representation, If-Match (412),
     * conditional headers (304), and finally render or forward. A failed If-Match wins over a 304.
     */
    private void handleGET(IResource resource, IResourceRequest request, HttpServletResponse response, boolean bodyless) throws IOException {
        if (checkError(resource, request, response)) {
            return;
        }

        try {
            if (resource instanceof ILicenseProtectedResource) {
                ((ILicenseProtectedResource) resource).assertLicense();
            }

            IResourceRepresentation representation = resource.getRepresentation(request);

            String eTag = representation.getETag();

            String ifNoneMatch = request.getStringHeader("If-None-Match"); //$NON-NLS-1$
            String ifMatch = request.getStringHeader("If-Match"); //$NON-NLS-1$

            // If-Match is checked only when both it and the representation's ETag are present; a
            // 412 carries no ETag.
            if (ifMatch != null && eTag != null && !HttpUtils.eTagsMatch(eTag, ifMatch)) {
                handleResponse(request, new ResponseProperties(HttpServletResponse.SC_PRECONDITION_FAILED), response);
                return;
            }

            ResponseProperties responseProps = new ResponseProperties(HttpServletResponse.SC_OK);

            responseProps.setETag(eTag);
            responseProps.setLastModified(representation.getLastModified());
            responseProps.setMaxAge(representation.getMaxAge());

            Timestamp ifModifiedSince = request.getDateHeader("If-Modified-Since"); //$NON-NLS-1$

            String pragma = request.getStringHeader("Pragma"); //$NON-NLS-1$
            String cacheControl = request.getStringHeader("Cache-Control"); //$NON-NLS-1$

            boolean forceNoCache = "no-cache".equals(pragma) || "no-cache".equals(cacheControl); //$NON-NLS-1$ //$NON-NLS-2$
            // eTagsMatch may be passed a null If-None-Match here, but its result is used only when
            // that header is present.
            boolean eTagsAreEqual = HttpUtils.eTagsMatch(eTag, ifNoneMatch);
            boolean hasBeenModified = HttpUtils.isModifiedSince(responseProps.getLastModified(), ifModifiedSince);

            if (!forceNoCache
                    && ((ifNoneMatch != null && eTagsAreEqual) || (ifModifiedSince != null && !hasBeenModified))) {
                // A 304 carries the ETag, Last-Modified and cache headers but no content, so
                // handleResponse writes no body or Content-Type.
                responseProps.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                handleResponse(request, responseProps, response);
                return;
            }

            // When the representation names a URL, the request is forwarded there and none of the
            // headers prepared in responseProps are written.
            String forwardURL = representation.getRepresentationURL();
            if (forwardURL == null) {
                IResponseContent responseContent = representation.render();
                responseProps.setResponseContent(responseContent);
                // The version identifier is stored here, and handleResponse drops it when it
                // equals the default version.
                if (representation.getVersion() != null)
                    responseProps.setVersion(representation.getVersion().getIdentifier());
                if (representation.getContentDisposition() != null) {
                    responseProps.setContentDisposition(representation.getContentDisposition());
                }
                if (representation.getContentType() != null) {
                    responseProps.setContentType(representation.getContentType().getValue());
                }
                if (representation.getContentLength() != null) {
                    responseProps.setContentLength(representation.getContentLength());
                }
                handleResponse(request, responseProps, response, bodyless);

            } else {
                request.getRequest().getRequestDispatcher(forwardURL).forward(request.getRequest(), response);
            }
        } catch (Exception e) {
            // Anything thrown above, including failures from render or forward, ends here;
            // handleError rethrows an IOException.
            handleError(request, response, e);
        }
    }

    /**
     * Only collection resources accept POST; any other resource gets a 405. On success the reply
     * is a 201 with the new resource's representation and its Location.
     */
    public void handlePOST(IResource resource, IResourceRequest request, HttpServletResponse response) throws IOException {
        if (checkError(resource, request, response)) {
            return;
        }

        try {
            if (resource instanceof ILicenseProtectedResource) {
                ((ILicenseProtectedResource) resource).assertLicense();
            }
            if (!(resource instanceof ICollectionResource)) {
                handleResponse(request, new ResponseProperties(HttpServletResponse.SC_METHOD_NOT_ALLOWED), response);
                return;
            }

            ICollectionResource collectionResource = (ICollectionResource) resource;

            IResource createResponse = collectionResource.createResource(request.getMultiParameters(), true);
            IResourceRepresentation representation = createResponse.getRepresentation(request);
            ResponseProperties responseProps = new ResponseProperties(HttpServletResponse.SC_CREATED);

            responseProps.setETag(representation.getETag());
            responseProps.setLastModified(representation.getLastModified());
            responseProps.setMaxAge(representation.getMaxAge());

            // Location is built from the public repository URI and the created resource.
            responseProps.setLocation(ResourceUtils.getResourceURI(fPublicRepoURI, createResponse));

            IResponseContent content = representation.render();
            responseProps.setResponseContent(content);

            handleResponse(request, responseProps, response);
        } catch (Exception e) {
            handleError(request, response, e);
        }
    }

    /**
     * The representation chosen by the request body's content type is used only to read the
     * current ETag for If-Match; the reply is rendered from the updated resource's own
     * representation.
     */
    public void handlePATCH(IResource resource, IResourceRequest request, HttpServletResponse response) throws IOException {
        if (checkError(resource, request, response)) {
            return;
        }

        try {
            if (resource instanceof ILicenseProtectedResource) {
                ((ILicenseProtectedResource) resource).assertLicense();
            }

            ContentType contentType = request.getBodyContentType();

            IResourceRepresentation representation = ResourceRepresentationRegistry.getInstance().getRepresentation(resource, request,
                    contentType);

            String eTag = representation.getETag();

            String ifMatch = request.getStringHeader("If-Match"); //$NON-NLS-1$
            // An empty If-Match value is treated as if the header were absent, so the update goes
            // ahead.
            if (eTag != null && ifMatch != null && ifMatch.length() != 0 && !HttpUtils.eTagsMatch(eTag, ifMatch)) {
                handleResponse(request, new ResponseProperties(HttpServletResponse.SC_PRECONDITION_FAILED), response);
                return;
            }

            // The update may return a different resource object, and the new ETag and
            // Last-Modified come from that returned object.
            IResource updateResponse = update(resource, request);
            representation = updateResponse.getRepresentation(request);
            ResponseProperties responseProps = new ResponseProperties(HttpServletResponse.SC_OK);
            responseProps.setETag(representation.getETag());
            responseProps.setLastModified(representation.getLastModified());
            responseProps.setMaxAge(representation.getMaxAge());

            IResponseContent content = representation.render();
            responseProps.setResponseContent(content);

            handleResponse(request, responseProps, response);
        } catch (Exception e) {
            handleError(request, response, e);
        }
    }

    /**
     * On success it replies 200 with no body.
     */
    public void handleDELETE(IResource resource, ResourceRequest request, HttpServletResponse response) throws IOException {
        if (checkError(resource, request, response)) {
            return;
        }

        try {
            if (resource instanceof ILicenseProtectedResource) {
                ((ILicenseProtectedResource) resource).assertLicense();
            }

            resource.delete();
            handleResponse(request, new ResponseProperties(HttpServletResponse.SC_OK), response, true);
        } catch (Exception e) {
            handleError(request, response, e);
        }
    }

    /**
     * Composite resources are checked first and updated from single-valued parameters, so a
     * resource that is both composite and a collection is updated as composite. Any other type
     * throws UnsupportedOperationException, which the caller's handleError wraps in an
     * ErrorResource.
     */
    private IResource update(IResource resource, IResourceRequest request) throws TeamRepositoryException, BadRequestException {

        if (resource instanceof ICompositeResource) {
            ICompositeResource update = (ICompositeResource) resource;
            return update.update(request.getParameters(), true);
        }

        if (resource instanceof ICollectionResource) {
            ICollectionResource collectionUpdate = (ICollectionResource) resource;
            return collectionUpdate.update(request.getMultiParameters(), true);
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true once the error reply has been written, so the caller must stop.
     */
    private boolean checkError(IResource resource, IResourceRequest request, HttpServletResponse response) throws IOException {
        if (resource instanceof IErrorResource) {
            handleError(request, response, (IErrorResource) resource);
            return true;
        }
        return false;
    }

    private void handleError(IResourceRequest request, HttpServletResponse response, Exception e) throws IOException {

        // IOExceptions are rethrown rather than rendered, since they usually mean the response
        // stream itself failed.
        if (e instanceof IOException)
            throw (IOException) e;

        if (e instanceof TeamRepositoryException) {
            Object data = ((TeamRepositoryException) e).getData();
            // A response resource yields only its status and Location, with no body, and skips
            // error logging.
            if (data instanceof IResponseResource) {
                handleResponseResource(request, response, (IResponseResource) data);
                return;
            }
        }

        handleError(request, response, new ErrorResource(e));
    }

    private void handleResponseResource(IResourceRequest request, HttpServletResponse response, IResponseResource responseResource)
            throws IOException {
        // The location is resolved against the public repository URI with getOSLCResourceURI.
        ResponseProperties props = new ResponseProperties(responseResource.getStatus());
        props.setLocation(ResourceUtils.getOSLCResourceURI(fPublicRepoURI, responseResource.getLocation()));
        handleResponse(request, props, response);
    }

    private void handleError(IResourceRequest request, HttpServletResponse response, IErrorResource errorResource) throws IOException {
        int status = errorResource.getStatus();
        ResponseProperties errorProperties = new ResponseProperties(status);
        try {
            // If the error cannot be rendered, the reply keeps only its status code and empty
            // body.
            IResourceRepresentation errorRepresentation = errorResource.getRepresentation(request);
            IResponseContent errorContent = errorRepresentation.render();
            errorProperties.setResponseContent(errorContent);
        } catch (Exception e) {
            // no oslc representation so just write out status code
        }

        logError(request, errorResource);

        handleResponse(request, errorProperties, response);
    }

    private void logError(IResourceRequest request, IErrorResource errorResource) {
        // Only server errors (status 500 and above) are logged, with the request's original path
        // and the exception's message.
        if (errorResource.getStatus() >= 500) {
            Exception exception = errorResource.getException();
            WorkItemServicePlugin.getDefault().log(
                    NLS.bind(Messages.getServerString("RequestHandler.ERROR_SERVING_REQUEST"), //$NON-NLS-1$
                            request.getOriginalPath(), exception.getLocalizedMessage()), exception);
        }
    }

    private void handleResponse(IResourceRequest request, ResponseProperties responseProps, HttpServletResponse response)
            throws IOException {
        handleResponse(request, responseProps, response, false);
    }

    /**
     * The status is set before any header, and the body is written last, after the content type.
     */
    private void handleResponse(IResourceRequest request, ResponseProperties responseProps, HttpServletResponse response,
            boolean bodyless)
            throws IOException {
        response.setStatus(responseProps.getStatus());

        // Location header may need to be set for error cases too.
        URI locationURI = responseProps.getLocation();
        if (locationURI != null) {
            response.setHeader("Location", locationURI.toString()); //$NON-NLS-1$
        }

        String eTag = responseProps.getETag();
        if (eTag != null) {
            ServerHttpUtil.setETagHeader(response, eTag);
        }

        Timestamp lastModified = responseProps.getLastModified();
        if (lastModified != null) {
            response.setDateHeader("Last-Modified", lastModified.getTime()); //$NON-NLS-1$
        }

        int maxAge = responseProps.getMaxAge();
        // A max-age of -1 or lower adds no caching headers, and larger values are capped at
        // 31536000 seconds. For example, 3600 gives "private, max-age=3600, must-revalidate" and
        // an Expires one hour from now; the long cast keeps 31536000 * 1000 from overflowing int.
        if (maxAge > -1) {
            if (maxAge > 31536000) {
                maxAge = 31536000; // 1 yr max
            }
            String cacheControlDirectives = String.format("%s, %s=%d, %s", "private", "max-age", maxAge, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "must-revalidate"); //$NON-NLS-1$
            response.setHeader("Cache-Control", cacheControlDirectives); //$NON-NLS-1$

            Timestamp expires = new Timestamp(System.currentTimeMillis() + ((long) maxAge) * 1000);
            response.setHeader("Expires", DateUtils.formatTimeRFC822(expires)); //$NON-NLS-1$
        }

        if (responseProps.getVersion() != null && !OSLCCoreIdentifiers.VERSION_DEFAULT.getIdentifier().equals(responseProps.getVersion())) {
            // Only add a header if version is different
            response.setHeader("OSLC-Core-Version", responseProps.getVersion()); //$NON-NLS-1$
        }

        if (responseProps.getContentDisposition() != null)
            response.setHeader("Content-Disposition", responseProps.getContentDisposition()); //$NON-NLS-1$

        // A length that is not a decimal number makes Long.parseLong throw NumberFormatException,
        // after the status and the Content-Length header were already set.
        String len = responseProps.getContentLength();
        if (len != null) {
            response.setHeader("Content-Length", len); //$NON-NLS-1$
            // The length must be a decimal string; the int length is set only below 2 GiB, and
            // the header above carries larger lengths.
            if (Long.parseLong(len) <= Integer.MAX_VALUE)
                response.setContentLength(Integer.parseInt(len));
        }

        IResponseContent content = responseProps.getResponseContent();
        // Vary, Content-Type and the body are written only when there is content, so replies
        // without content get none of them.
        if (content != null) {
            // Vary tells the caches that the return value depends upon the fact
            // that the client specified the content type using the content
            // negotiation scheme
            ArrayList<String> varyHeaders = new ArrayList<String>();
            // For example, a request that sent Accept and OSLC-Core-Version gets "Vary: Accept,
            // OSLC-Core-Version".
            for (String header : VARY_HEADERS) {
                if (request.getStringHeader(header) != null)
                    varyHeaders.add(header);
            }

            response.setHeader("Vary", CollectionUtils.join(varyHeaders, ", ")); //$NON-NLS-1$ //$NON-NLS-2$

            Charset charSet = content.getCharset();
            // The representation's own content type is used before the content's, and the charset
            // is appended only when the content reports one.
            String contentType = HttpUtil.contentTypeHeader(responseProps.getContentType() != null ? responseProps.getContentType()
                    : content.getContentType().getValue(), charSet != null ? charSet.name() : null);
            response.setContentType(contentType);
            // HEAD requests stop here, with all headers set and nothing written to the output
            // stream.
            if (!bodyless) {
	            OutputStream os = response.getOutputStream();
	            content.write(os);
            }
            return;
        }
    }

}
