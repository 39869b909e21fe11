/*
 * A TeamRepositoryException with a fixed message, signalling that the request has already been
 * completed.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

public class RequestHandledException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public RequestHandledException() {
        super("Request completed"); //$NON-NLS-1$
    }
}
