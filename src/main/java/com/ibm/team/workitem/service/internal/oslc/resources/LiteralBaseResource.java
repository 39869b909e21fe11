/*
 * Represents a grouping resource known only by its path, with no type of its own.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.Path;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;

/**
 * A resource that represents an abstract grouping or tag of related resources.
 */
@SuppressWarnings("restriction")
public class LiteralBaseResource extends Resource {

    public LiteralBaseResource(ResourceContext context) {
        super(context, null);
    }

    public static ResourceContext createContext(URI uri) throws TeamRepositoryException {
        // Builds the context from the URI's full string, with no further context data.
        return new ResourceContext(new Path(uri.toString()), null);
    }

}
