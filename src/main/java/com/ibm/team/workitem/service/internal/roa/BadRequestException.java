/*
 * Checked exception thrown by the resource and parameter code when a request cannot be served as
 * given; it can wrap a cause.
 */
package com.ibm.team.workitem.service.internal.roa;

public class BadRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    
    public BadRequestException(final String message) {
        super(message, null);
    }

    public BadRequestException(final String message, final Throwable e) {
        super(message, e);
    }
}
