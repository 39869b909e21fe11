/*
 * Holds a fixed snapshot of query results with a token and an estimated total, and cuts ResultPage
 * objects out of it on request. A token is generated when none is given.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.query.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.query.rcp.dto.Result;
import com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage;

import java.util.List;

public class Results {

    private final Result[] fResults;
    private final UUID fToken;
    private final int fEstimatedTotal;

    public Results(List<Result> results, int estimatedTotal) {
        this(UUID.generate(), results, estimatedTotal);
    }

    public Results(UUID token, List<Result> results, int estimatedTotal) {
        this.fToken = token;
        this.fResults = results.toArray(new Result[results.size()]);
        this.fEstimatedTotal = estimatedTotal;
    }

    public UUID getToken() {
        return fToken;
    }

    public int getEstimatedTotal() {
        return fEstimatedTotal;
    }

    public Result[] getResults() {
        return fResults;
    }

    /**
     * The start is clamped first, then the size is capped at the remaining rows; with 250 results,
     * start 200 and size 100, the page holds 50 rows, nextStart is 250, and the next start index
     * is -1. Empty results give a start of 0 and a page size of 0.
     */
    public ResultPage createResultPage(int startIndex, int pageSize) {
        // validate the startIndex
        startIndex = validateStartIndex(startIndex);

        // check to see if this is the last page
        pageSize = Math.min(pageSize, fResults.length-startIndex);
        int nextStart = startIndex + pageSize;

        // create the result page
        ResultPage resultPage = RcpFactory.eINSTANCE.createResultPage();
        resultPage.setToken(fToken);
        resultPage.setTotal(fResults.length);
        resultPage.setTotalAvailable(fResults.length);
        resultPage.setEstimatedTotal(fEstimatedTotal);
        resultPage.setSize(pageSize);
        resultPage.setNextStartIndex(nextStart < fResults.length ? nextStart : -1);
        for (int i=startIndex; i < nextStart; i++) {
            resultPage.getResults().add(fResults[i]);
        }
        return resultPage;
    }

    public boolean isEmpty() {
        if(fResults.length == 0) {
            return true;
        }

        return false;
    }

    /**
     * A start past the end moves to the last row, for example 300 of 250 becomes 249, and a
     * negative start becomes 0; with no results, -1 is then raised to 0.
     */
    private int validateStartIndex(int startIndex) {
        // bounds check
        int validatedStart = startIndex;
        if (validatedStart >= fResults.length) {
            validatedStart = fResults.length - 1; // last page
        }
        if (validatedStart < 0) {
            validatedStart = 0; // first page
        }
        return validatedStart;
    }
}
