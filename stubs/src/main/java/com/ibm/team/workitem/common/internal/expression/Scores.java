// Stand-in for the host platform's Scores: the text search scores of the items that a query's text condition found.
package com.ibm.team.workitem.common.internal.expression;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public class Scores {

	private final Map<UUID, Double> fScores = new HashMap<UUID, Double>();
	private int fRawTotal;

	public void add(IItemHandle item, double score) {
		fScores.put(item.getItemId(), Double.valueOf(score));
	}

	/** The item's score; 0 for an item that the search did not score. */
	public double getScore(IItemHandle item) {
		Double score = fScores.get(item.getItemId());
		return score == null ? 0 : score.doubleValue();
	}

	public boolean isEmpty() {
		return fScores.isEmpty();
	}

	/** How many results the text search found before any limit. */
	public int getRawTotal() {
		return fRawTotal;
	}

	public void setRawTotal(int rawTotal) {
		fRawTotal = rawTotal;
	}
}
