// Stand-in for the host platform's ResultSize: the size of a query result: how many were asked for (the limit), how many there are, and the total.
package com.ibm.team.workitem.common.query;

public class ResultSize {
	private final int fLimit;
	private final int fEstimated;
	private final int fTotal;

	public ResultSize(int limit, int estimated, int total) {
		fLimit = limit;
		fEstimated = estimated;
		fTotal = total;
	}

	public int getLimit() {
		return fLimit;
	}

	public int getEstimated() {
		return fEstimated;
	}

	public int getTotal() {
		return fTotal;
	}

	public static final ResultSize EMPTY = new ResultSize(0, 0, 0);

	/** How many results there are, as estimated. */
	public Object getEstimatedTotal() {
		return Integer.valueOf(fEstimated);
	}

	/** How many results can be read: the total, at most the limit. */
	public Object getTotalAvailable() {
		return Integer.valueOf(Math.min(fLimit, fTotal));
	}
}
