/*
 * Carries a work item through a save together with its references, an action string, extra save
 * parameters and dependent items, plus an optional base work item. The references, action and base
 * can be replaced after construction; the work item and the two sets are fixed once the
 * constructor runs.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemWrapper;

import java.util.Collections;
import java.util.Set;

public class WorkItemWrapper implements IWorkItemWrapper {

	private IWorkItem fWorkItem;
	/**
	 * Neither constructor sets this, so it is null until setBaseWorkItem is called.
	 */
	private IWorkItem fBaseWorkItem;
	private IWorkItemReferences fReferences;
	private String fAction;
	private Set<String> fAdditionalSaveParameters;
	private Set<IAuditable> fDependentItems;
	
	public WorkItemWrapper(IWorkItem workItem, IWorkItemReferences references, String action) {
		// The short form fills both sets with the immutable empty sets from Collections, so code
		// reading them must not try to add to them.
		this(workItem, references, action, Collections.<String>emptySet(), Collections.<IAuditable>emptySet());
	}
	
	public WorkItemWrapper(IWorkItem workItem, IWorkItemReferences references, String action, Set<String> additionalSaveParameters, Set<IAuditable> dependentItems) {
		fWorkItem = workItem;
		fReferences = references;
		fAction = action;
		fAdditionalSaveParameters = additionalSaveParameters;
		// The given sets are stored as references, not copies, so later changes made by the caller
		// show through the getters.
		fDependentItems = dependentItems;
	}
	
	public IWorkItem getWorkItem() {
		return fWorkItem;
	}

	public IWorkItem getBaseWorkItem() {
		return fBaseWorkItem;
	}

	public void setBaseWorkItem(IWorkItem baseWorkItem) {
		fBaseWorkItem = baseWorkItem;
	}

	public IWorkItemReferences getReferences() {
		return fReferences;
	}

	public String getAction() {
		return fAction;
	}
	
	public Set<String> getAdditionalSaveParameters() {
		return fAdditionalSaveParameters;
	}

    public Set<IAuditable> getDependentItems() {
    	return fDependentItems;
    }
    
	public void setReferences(IWorkItemReferences references) {
		fReferences = references;
	}
	
	public void setAction(String action) {
		fAction = action;
	}
	
}
