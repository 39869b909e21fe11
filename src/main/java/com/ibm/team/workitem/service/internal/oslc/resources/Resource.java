/*
 * Base for OSLC resources that holds a request context and a type name. It derives the resource
 * URI from the context path and builds the URI at most once. It also supplies defaults that
 * subclasses can override: no ETag, no last-modified time, the default max age, and a delete that
 * is not supported. Representations and related resources come from the representation and handler
 * registries.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceRepresentationRegistry;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;

public abstract class Resource implements IResource {
    private final ResourceContext fContext;
    private final String fType;
    /**
     * Built lazily by getURI and kept after the first successful build.
     */
    private URI fURI;
    
    public Resource(ResourceContext context, String type) {
        fContext = context;
        fType = type;
    }
    
    protected ResourceContext getContext() {
        return fContext;
    }
    
    public String getType() {
        return fType;
    }
    
    public URI getURI() {
        try {
            // A resource created without a context has no URI.
            if (fContext == null)
                return null;
            if (fURI == null)
                fURI = new URI(null, null, fContext.getPath().toString(), null);
            return fURI;
        } catch (URISyntaxException e) {
            // An unparsable path yields null instead of an exception.
            return null;
        }
    }
    
    public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
       // Leaves the choice of representation for this resource and the request to the registry.
       return ResourceRepresentationRegistry.getInstance().getRepresentation(this, request);
    }
    
    public String getETag() throws TeamRepositoryException, BadRequestException {
        // Null means the resource offers no ETag unless a subclass overrides this.
        return null;
    }

    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException  {
        // Null means no last-modified time is known unless a subclass overrides this.
        return null;
    }
    
    public int getMaxAge() {
        return HttpUtils.maxAgeDefault();
    }
    
    public void delete() throws TeamRepositoryException, BadRequestException {
        // Resources are not deletable unless a subclass overrides this.
        throw new UnsupportedOperationException();        
    }

    protected IResource getResource(String type, Object value) {
        // Resolves a related resource by type and value through the handler registry.
        return ResourceHandlerRegistry.getInstance().getResource(type, value);
    }    
}
