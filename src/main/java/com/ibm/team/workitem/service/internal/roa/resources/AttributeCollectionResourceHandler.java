/*
 * Creates an attribute collection for each request context. canHandle always returns false, so the
 * registry never maps other objects to this resource, and it is reached only through its path.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Resource provider for {@link AttributeCollectionResource}.
 *
 */
public class AttributeCollectionResourceHandler extends AbstractService implements
        IResourceHandler {

    public IResource getResource(ResourceContext context) {
        return new AttributeCollectionResource(context);
    }

    public boolean canHandle(Object value) {
        return false;
    }

    public IResource getResourceFor(Object value) {
        return null;
    }

}
