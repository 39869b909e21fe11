/*
 * Wraps an exception and an HTTP status as an error resource with no context and no attribute
 * type. The one-argument constructor derives the status from the exception through
 * ResourceUtils.getHttpStatus, and the two-argument form lets the caller choose it. A null
 * exception fails the assertion.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import org.eclipse.core.runtime.Assert;

public class ErrorResource extends Resource implements IErrorResource {
    private final Exception fException;
    private final int fStatus;

    public ErrorResource(Exception e) {
        this(e, ResourceUtils.getHttpStatus(e));
    }
    
    public ErrorResource(Exception e, int status) {
        super(null, null);
        Assert.isNotNull(e);
        fException = e;
        fStatus  = status;
    }

    @Override
    public Exception getException() {
        return fException;
    }

    @Override
    public int getStatus() {
        return fStatus;
    }
}
