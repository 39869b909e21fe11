/*
 * Creates an AttributeCollectionResource for each context it is given, and never maps values to
 * resources.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Handler for the {@link AttributeCollectionResource}
 *
 */
public class AttributeCollectionResourceHandler extends AbstractService implements IResourceHandler {

    @Override
	public IResource getResource(ResourceContext context) {
        // A fresh resource per call; the attribute type it lists comes from the context's path
        // variables.
        return new AttributeCollectionResource(context);
    }

    @Override
	public IResource getResourceFor(String type, Object value) {
        // Returns null for every type and value.
        return null;
    }

}
