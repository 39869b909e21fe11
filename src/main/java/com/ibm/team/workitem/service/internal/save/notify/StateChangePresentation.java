/*
 * Presents changes to a work item's workflow state, using the workflow's state names and no HTML
 * diff. changed reports a change when one state identifier is null and the other is not, or when
 * both are non-null and unequal. A missing old or new work item never counts as a change.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

public class StateChangePresentation extends DefaultChangePresentation {

  /**
   * A state is shown as a single name, so a plain before/after is used instead of an inline HTML
   * diff.
   */
  protected boolean useHTMLDiff(IAttribute attribute) {
    return false;
  }
  
  protected boolean changed(IAuditableServer accessService,
      IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
      boolean isCreation) throws TeamRepositoryException {
    if (oldWorkItem == null || newWorkItem == null) {
      return false;
    }

    Identifier<IState> oldState = oldWorkItem.getState2();
    Identifier<IState> newState = newWorkItem.getState2();
    // Covers both states being null and the identical instance. Distinct but equal identifiers are
    // caught by the equals check below.
    if (oldState == newState) {
      return false;
    }
        
    if (oldState != null && newState != null) {
      return !oldState.equals(newState);
    } else {
      // Exactly one side is null, so a move into or out of having a state is reported.
      return true;
    }
  }

  protected String getValue(LocalizationContext lc, IAuditableServer accessService, 
      IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
    // Returns null if the work item service or the workflow info is missing. Otherwise the name
    // comes from the workflow for the current state identifier.
    IWorkItemServer service = accessService.getService(IWorkItemServer.class);
    if (service != null) {
      IWorkflowInfo workflowInfo = service.findWorkflowInfo(workItem, null);
      if (workflowInfo != null) {
        return workflowInfo.getStateName(workItem.getState2());
      }
    }
    return null;
  }

}
