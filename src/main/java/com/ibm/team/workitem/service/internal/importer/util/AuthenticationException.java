/*
 * Checked exception that reports a failed login, with a message and, when one is given, the cause
 * that produced it.
 */
package com.ibm.team.workitem.service.internal.importer.util;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = -7180576370792414342L;

    public AuthenticationException (String message) {
        // Passing null as the cause leaves getCause() null, the same as the one-argument Exception
        // constructor.
        super(message, null);
    }
    
    public AuthenticationException (String message, Throwable t) {
        super(message, t);
    }
    
}
