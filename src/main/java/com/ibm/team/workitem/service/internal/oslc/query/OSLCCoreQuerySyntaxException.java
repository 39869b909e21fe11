package com.ibm.team.workitem.service.internal.oslc.query;

/**
 * A checked exception, unlike InvalidQuerySyntax. Callers must handle it.
 */
public class OSLCCoreQuerySyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This exception indicates that the original OSLC query string could not be parsed because its
     * syntax was not correct according to the OSLC Core WHERE clause grammar.
     * 
     * @param message a message indicating the nature of the syntax issue
     * @param query the original query string that is not parseable
     * @param currentPos the indicated position of where the parser was looking at when it ran into
     *        the parsing error
     */
    public OSLCCoreQuerySyntaxException(String message, String query, int currentPos) {
        // The position is where the parser stood when it failed. This may be past the offending
        // token, because symbols are consumed before they are checked.
        super(message);
        fQuery = query;
        fCurrentPos = currentPos;
    }
    
    /**
     * Returns the original query string that could not be parsed because it had invalid syntax.
     * It should not be interpreted further, and the client should be informed of an OSLC Bad Request. 
     * @return the original query string
     */
    public String getQuery() {
        return fQuery;
    }
    
    /**
     * Returns an indication of where the parser was looking at when it ran into a syntax error
     * in the original query string.
     * @return an indicated position within the query
     */
    public int getPosition() {
        return fCurrentPos;
    }
    
    private final String fQuery;
    private final int fCurrentPos;
}
