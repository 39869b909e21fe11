/*
 * Gathers the change wrapper from each of several evaluation contexts into one read-only list, so
 * a template can walk all the changes together.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.workitem.service.internal.save.notify.WorkItemNotificationCreator.ChangeWrapper;

import java.util.AbstractList;
import java.util.LinkedList;
import java.util.List;

public class ChangesListWrapper extends AbstractList<ChangeWrapper> {

	private List<ChangeWrapper> fChangesWrapper;

	/**
	 * Zero or one context is rejected; a context whose map lacks the change key adds a null entry.
	 */
	public ChangesListWrapper(List<WorkItemTemplateEvaluationContext> aggregate) {
		if(aggregate.size() <= 1) {
			throw new IllegalArgumentException("Need more than one element to aggregate changes");
		}
		
		this.fChangesWrapper = new LinkedList<ChangeWrapper>();
		for(WorkItemTemplateEvaluationContext singleEvaluation : aggregate) {
			fChangesWrapper.add((ChangeWrapper)singleEvaluation.asMap().get("change"));
		}
	}

	/**
	 * Only the first change decides, so the result reflects the first context given.
	 */
	public boolean getIsCreation() {
		return get(0).getIsCreation();
	}

	public ChangeWrapper get(int location) {
		return fChangesWrapper.get(location);
	}

	public int size() {
		return fChangesWrapper.size();
	}
	
}
