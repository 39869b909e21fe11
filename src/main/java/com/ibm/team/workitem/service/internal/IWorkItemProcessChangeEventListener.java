package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Defines an interface for listeners to change event saves. #preSaveChangeEvent allows for modification of the
 * change event, and #postSaveChangeEvent provides a post processing call point.
 */
public interface IWorkItemProcessChangeEventListener {

    /**
     * Called before the event is saved; changes made to the event here are saved with it.
     */
    public void preSaveChangeEvent(IChangeEvent changeEvent) throws TeamRepositoryException;

    /**
     * Called after the event has been saved, for follow-up work.
     */
    public void postSaveChangeEvent(IChangeEvent changeEvent) throws TeamRepositoryException;

}
