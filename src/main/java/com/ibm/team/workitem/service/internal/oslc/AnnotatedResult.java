package com.ibm.team.workitem.service.internal.oslc;

import org.eclipse.core.runtime.Assert;

public class AnnotatedResult {

	private IResource fResource;
	private int		  fScore;
	
	/**
	 * A score of -1 is the lowest value in the allowed range.
	 */
	public AnnotatedResult(IResource resource) {
		this(resource,-1);
	}

	/**
	 * The resource must not be null, while an out-of-range score is accepted and clamped.
	 */
	public AnnotatedResult(IResource resource, int score) {
		Assert.isNotNull(resource);
		setScore(score);
		fResource = resource;
	}

	public IResource getResource() {
		return fResource;
	}

	public int getScore() {
		return fScore;
	}
	
	/**
	 * sets the score of this result.  If the score is not within 
	 * the acceptable range of -1 to 100 then it is clamped
	 * to -1 or 100.
	 * @param score
	 */
	public void setScore(int score) {
		// For example, -5 is stored as -1 and 250 is stored as 100.
		if (score < -1)
			score = -1;
		else if (score > 100) 
			score = 100;
		fScore = score;
	}

}
