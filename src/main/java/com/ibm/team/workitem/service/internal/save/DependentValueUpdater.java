/*
 * Recomputes attributes whose values depend on other attributes or are calculated. It does this
 * for each attribute of the work item's project area that the new state carries, reading the value
 * through the attribute and writing it back onto the new state before it is stored.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Save participant that calculates all dependent and calculated values
 */
public class DependentValueUpdater extends WorkItemSaveParticipant {
   @Override
   public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
      // Set all dependent values
      IWorkItem newWorkItem = (IWorkItem)saveParameter.getNewState();

      IWorkItemServer server = (IWorkItemServer)auditableServer.getPeer(IWorkItemServer.class);
      // A NullProgressMonitor means the lookups here report no progress and cannot be cancelled.
      IProgressMonitor monitor = new NullProgressMonitor();

      List<IAttribute> attributes = server.findAttributes(newWorkItem.getProjectArea(), monitor);

      for (IAttribute attribute : attributes) {
         if (newWorkItem.hasAttribute(attribute)) {
            // Attributes with neither dependencies nor a calculated value keep whatever value the
            // save supplied.
            if (!attribute.getDependencies().isEmpty() || attribute.hasCalculatedValue(auditableServer, monitor)) {
               Object currentValue = attribute.getValue(auditableServer, newWorkItem, monitor);
               newWorkItem.setValue(attribute, currentValue);
            }
         }
      }

      // The result is always OK. Failures surface only as a TeamRepositoryException from the calls
      // above.
      return Status.OK_STATUS;
   }
}
