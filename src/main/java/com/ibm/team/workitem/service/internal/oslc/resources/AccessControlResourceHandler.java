/*
 * Serves a plain-text resource answering whether the current user belongs to a context identified
 * by a UUID. A resource can be built from the contextId path variable of a request. It can also be
 * built from a UUID value, in which case a context is made by binding that UUID into the path the
 * registry holds for this handler's id. The resource has no children and renders only the string
 * true or false, computed at render time from the context manager service.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resource handler for the access control resource.
 */
public class AccessControlResourceHandler extends AbstractService implements IResourceHandler {

	/**
	 * Key under which the registry holds this handler's variable path; createContext needs it to
	 * build a path for a UUID value.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.accessControl";

	private static final String VAR_CONTEXT_ID = "contextId";

	public IResource getResource(ResourceContext context) {
		return new AccessControlResource(context, findContextID(context));
	}

	public IResource getResourceFor(String type, Object value) {
		// Only UUID values can be turned into a resource; any other type, including null, yields
		// null.
		if (value instanceof UUID) {
			UUID contextId = (UUID) value;
			return new AccessControlResource(createContext(contextId), contextId);
		}
		return null;
	}

	private UUID findContextID(ResourceContext context) {
		// Reads the contextId segment of the request path and parses it as a UUID; rejecting a
		// badly formed value is left to UUID.valueOf.
		String contextId = context.getPathVariable(VAR_CONTEXT_ID);
		return UUID.valueOf(contextId);
	}

	/**
	 * Rebuilds a request context for a UUID: binding contextId into the registered variable path
	 * gives the concrete path, and both paths are kept in the new context.
	 */
	private ResourceContext createContext(UUID contextId) {
		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_CONTEXT_ID, contextId.getUuidValue()); // String uuid
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);

		return new ResourceContext(actualPath, variablePath.getVariablePath());
	}

	/**
	 * Simple text (plain), representation with only a TRUE or FALSE.
	 */
	private class AccessControlResource extends CompositeResource {

		private final UUID fContextID;

		AccessControlResource(ResourceContext context, UUID contextId) {
			super(context, "accessControl"); // $NON-NLS-1$
			fContextID = contextId;
		}

		public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			// no children
			return null;
		}

		@Override
		public String getTitle() throws TeamRepositoryException, BadRequestException {
			return Messages.getClientString("AccessControlResource.TITLE");
		}

		@Override
		public int getMaxAge() {
			// return 5 minutes as the cache value.
			return 300;
		}

		@Override
		public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
			List<ContentType> contentTypes = request.getRequestedContentTypes();
			// Request must accept ContentType.TEXT_PLAIN, or name no specific type
			if (!contentTypes.isEmpty() && !contentTypes.contains(ContentType.TEXT_PLAIN) && !contentTypes.contains(ContentType.UNKNOWN)) {
				// Any other list, such as one naming only a JSON type, is rejected with the
				// requested types in the message.
				throw new UnacceptableMediaTypeException(contentTypes.toString());
			}

			return new IResourceRepresentation() {

				public IResponseContent render() throws Exception {
					// Access is evaluated on each render rather than when the resource is made, so
					// the body reflects membership at response time; it is sent as true or false
					// in UTF-8 text.
					boolean hasAccess = getContextManagerService().isUserInContext(fContextID);
					return new SimpleResponseContent(getContentType(), getCharset(), Boolean.toString(hasAccess));
				}

				public Version getVersion() {
					return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20;
				}

				public String getContentDisposition() {
					return null;
				}

				public String getContentLength() {
					return null;
				}

				public String getRepresentationURL() {
					return null;
				}

				public ContentType getContentType() {
					return ContentType.TEXT_PLAIN;
				}

				public Charset getCharset() {
					return HttpUtil.CharsetEncoding.UTF8.toCharset();
				}

				// Cache headers are delegated to the enclosing resource, so the representation
				// reports the same ETag, max age and last-modified values as the resource itself.
				public String getETag() throws TeamRepositoryException, BadRequestException {
					return AccessControlResource.this.getETag();
				}

				public int getMaxAge() throws TeamRepositoryException, BadRequestException {
					return AccessControlResource.this.getMaxAge();
				}

				public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
					return AccessControlResource.this.getLastModified();
				}
			};
		}

	}

	/**
	 * Looked up through the service framework on each call rather than stored.
	 */
	private IContextManagerService getContextManagerService() {
		return getService(IContextManagerService.class);
	}
}
