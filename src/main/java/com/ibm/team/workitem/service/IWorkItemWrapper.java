package com.ibm.team.workitem.service;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

import java.util.Set;

/**
 * Packages an IWorkItem for a save operation on the server, together with
 * its base work item and references.
 */
public interface IWorkItemWrapper {

    /**
     * @return the workItem to be saved
     */
    public IWorkItem getWorkItem();
    
    /**
     * @return the base work item
     */
    public IWorkItem getBaseWorkItem();
    
    /**
     * References saved along with the work item.
     */
    public IWorkItemReferences getReferences();
    
    /**
     * Action identifier applied with this save.
     */
    public String getAction();
    
    /**
     * @return any additional save parameters for this save operation
     */
    public Set<String> getAdditionalSaveParameters();
    
    /**
     * @return the items this save depends on
     */
    public Set<IAuditable> getDependentItems();
    
}
