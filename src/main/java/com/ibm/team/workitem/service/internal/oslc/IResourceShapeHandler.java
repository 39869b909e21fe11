package com.ibm.team.workitem.service.internal.oslc;

/**
 * A resource shape handler is a resource handler that
 * names the resource type it handles.
 */
public interface IResourceShapeHandler extends IResourceHandler {

    /**
     * The type name that this handler serves.
     */
    String getHandledResourceType();

}
