// Stand-in for the host platform's ResultPage: one page of query results with its paging figures.
package com.ibm.team.workitem.common.internal.query.rcp.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;

public class ResultPage {

	private final List<Result> fResults = new ArrayList<Result>();
	private UUID fToken;
	private int fTotal;
	private int fTotalAvailable;
	private int fEstimatedTotal;
	private int fSize;
	private int fNextStartIndex;
	private int fStartIndex;

	public List<Result> getResults() {
		return fResults;
	}

	public UUID getToken() {
		return fToken;
	}

	public void setToken(UUID token) {
		fToken = token;
	}

	public int getTotal() {
		return fTotal;
	}

	public void setTotal(int total) {
		fTotal = total;
	}

	public int getTotalAvailable() {
		return fTotalAvailable;
	}

	public void setTotalAvailable(int totalAvailable) {
		fTotalAvailable = totalAvailable;
	}

	public int getEstimatedTotal() {
		return fEstimatedTotal;
	}

	public void setEstimatedTotal(int estimatedTotal) {
		fEstimatedTotal = estimatedTotal;
	}

	public int getSize() {
		return fSize;
	}

	public void setSize(int size) {
		fSize = size;
	}

	public int getNextStartIndex() {
		return fNextStartIndex;
	}

	public void setNextStartIndex(int nextStartIndex) {
		fNextStartIndex = nextStartIndex;
	}

	public int getStartIndex() {
		return fStartIndex;
	}

	public void setStartIndex(int startIndex) {
		fStartIndex = startIndex;
	}
}
