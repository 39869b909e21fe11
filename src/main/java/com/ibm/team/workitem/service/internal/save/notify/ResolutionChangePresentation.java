/*
 * Presents changes to a work item's resolution, shown by the workflow's resolution name without an
 * HTML diff. changed ignores a missing old or new work item and an unchanged identifier. It also
 * ignores a move from no resolution to the legacy unresolved identifier, or back again, when
 * workflow info is found. Any other difference counts as a change.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.workflow.InternalWorkflowKeys;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

public class ResolutionChangePresentation extends DefaultChangePresentation {

  /**
   * The resolution is shown as a single name, so a plain before/after is used instead of an inline
   * HTML diff.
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

    Identifier<IResolution> oldResolution = oldWorkItem.getResolution2();
    Identifier<IResolution> newResolution = newWorkItem.getResolution2();
    // Reference equality covers both sides being null and the same instance. Equal but distinct
    // identifiers fall through to the equals check at the end.
    if (oldResolution == newResolution) {
      return false;
    }
    
    // Don't send notifications for changes to or from unresolved
    if (oldResolution == null && newResolution != null) {
      // Changed from not resolved to a resolution
      IWorkItemServer service = accessService.getService(IWorkItemServer.class);
      if (service != null) {
        IWorkflowInfo workflowInfo = service.findWorkflowInfo(newWorkItem, null);
        // A move from null to the legacy unresolved identifier is suppressed only when the
        // workflow info can be found. Without it, the move is reported as a change.
        if (workflowInfo != null && (InternalWorkflowKeys.LEGACY_ECLIPSEWAY_RESOLUTION_UNRESOLVED.equals(newResolution))) {
          return false;
        }
      }
    }
    if (oldResolution != null && newResolution == null) {
      // Changed from some resolution to not resolved
      IWorkItemServer service = accessService.getService(IWorkItemServer.class);
      if (service != null) {
        IWorkflowInfo workflowInfo = service.findWorkflowInfo(oldWorkItem, null);
        // The reverse move, from the legacy unresolved identifier to null, is suppressed under the
        // same workflow-info condition.
        if (workflowInfo != null && (InternalWorkflowKeys.LEGACY_ECLIPSEWAY_RESOLUTION_UNRESOLVED.equals(oldResolution))) {
          return false;
        }
      }
    }
    if (oldResolution != null && newResolution != null) {
      return !oldResolution.equals(newResolution);
    } else {
      // Exactly one side is null here and it was not suppressed above, so the move is reported as
      // a change.
      return true;
    }
  }

  protected String getValue(LocalizationContext lc, IAuditableServer accessService, 
      IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
    // Returns null when the work item service or the workflow info is unavailable. Otherwise the
    // name comes from the workflow for the work item's current resolution.
    IWorkItemServer service = accessService.getService(IWorkItemServer.class);
    if (service != null) {
      IWorkflowInfo workflowInfo = service.findWorkflowInfo(workItem, null);
      if (workflowInfo != null) {
        return workflowInfo.getResolutionName(workItem.getResolution2());
      }
    }
    return null;
  }

}
