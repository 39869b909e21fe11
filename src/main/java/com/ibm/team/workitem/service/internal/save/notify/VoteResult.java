package com.ibm.team.workitem.service.internal.save.notify;

/**
 * Combines cast votes into a single collective result.
 */
public class VoteResult {

    public static final String NO_VOTE = null;
    
    /* The default collective result if
     * a conflict occurs
     */
    private String fDefaultResult;
    
    /* The current collective result based on
     * votes cast so far
     */
    private String fResult;
    
    /* default collective result
     * has to be one of the possible votes
     */
    public VoteResult(String defaultResult) {
        fDefaultResult = defaultResult;
        fResult = NO_VOTE;
    }
    
    public String getResult() {
        return fResult;
    }
    
    public void vote(String vote) {
        // fResult is never null after a vote unless a null vote was cast, so equals is only called
        // on a non-null value.
        if (fResult == NO_VOTE || fResult.equals(vote)) {
            fResult = vote;
        } else {
            fResult = fDefaultResult;
        }
    }
}
