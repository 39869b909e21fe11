/*
 * Unchecked IllegalArgumentException subclass that reports malformed query text through a message
 * only.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class InvalidQuerySyntax extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public InvalidQuerySyntax(String string) {
        super(string);
    }
}
