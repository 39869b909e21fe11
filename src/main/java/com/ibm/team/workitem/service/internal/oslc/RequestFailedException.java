/*
 * Wraps any exception as a TeamRepositoryException so it can be thrown where only that checked
 * type is declared.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

public class RequestFailedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public RequestFailedException(Exception e) {
        super(e);
    }
}
