// Stand-in for the host platform's Result: one item of a query result with its score.
package com.ibm.team.workitem.common.internal.query.rcp.dto;

import com.ibm.team.repository.common.IItemHandle;

public class Result {

	private IItemHandle fItem;
	private double fScore;

	public IItemHandle getItem() {
		return fItem;
	}

	public void setItem(IItemHandle item) {
		fItem = item;
	}

	public double getScore() {
		return fScore;
	}

	public void setScore(double score) {
		fScore = score;
	}
}
