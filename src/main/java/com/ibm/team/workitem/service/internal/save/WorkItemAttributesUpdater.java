package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.util.AttributesAdvisorHelper;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * A work item save participant which retrieves all relevant attributes of work item and delegates the attributes to
 * different attribute processors that then update the work item as needed by their specific use case.
 */
public class WorkItemAttributesUpdater extends WorkItemSaveParticipant {

    /**
     * Processors run in the order given; the default order is custom, HTML, then ranking.
     */
    private final IWorkItemServer fWorkItemServer;
    private final IAuditableServer fAuditableServer;
    private final AttribtuesProcessor[] fAttributeProcessors;
    
    /**
     * Creates an attributes updater with all default processsors registered. 
     * 
     * @param workItemServer a work item server.
     * @param auditableServer an auditable server.
     */
    public WorkItemAttributesUpdater(IWorkItemServer workItemServer, IAuditableServer auditableServer) {
        this(workItemServer, auditableServer,
                new CustomAttributesProcessor(auditableServer),
                new HtmlAttributesProcessor(auditableServer),
                new APTRankingValueUpdater(auditableServer));
    }

    /**
     * Creates an attributes updater with the given processors registered. If no processors are provided then no
     * processing will be done.
     * 
     * @param workItemServer a work item server.
     * @param auditableServer an auditable server.
     * @param attribtuesProcessors any number of attributes processors.
     */
    public WorkItemAttributesUpdater(IWorkItemServer workItemServer, IAuditableServer auditableServer,
            AttribtuesProcessor... attribtuesProcessors) {
        fWorkItemServer = workItemServer;
        fAuditableServer = auditableServer;
        // The array is stored as given, so with zero processors nothing is processed and OK is
        // returned.
        fAttributeProcessors = attribtuesProcessors;
    }

    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer,
                ISaveParameter saveParameter) throws TeamRepositoryException {
         
        IWorkItem oldWorkItem = (IWorkItem) saveParameter.getOldState();
        IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
        
        return notifySave(oldWorkItem, newWorkItem, saveParameter);
    }
    
    public IStatus notifySave (IWorkItem oldWorkItem, 
        IWorkItem newWorkItem, ISaveParameter saveParameter)
            throws TeamRepositoryException {
       
        MultiStatus multiStatus = new MultiStatus("com.ibm.team.workitem.service", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Attributes are resolved once, built-in plus custom, and shared by every processor.
        List<IAttribute> attributes = fetchAttributes(newWorkItem);

        // Every processor runs even after another one fails; their statuses are collected and not
        // short-circuited.
        for (AttribtuesProcessor processor : getAttributeProcessors()){
            multiStatus.add(processor.processAttributes(oldWorkItem, newWorkItem, attributes, saveParameter));
        }
        // A non-OK result is flattened into a single status with the worst severity, so that the
        // child messages appear.
        return multiStatus.isOK() ? Status.OK_STATUS : prepareStatus(multiStatus);
    }

    /**
     * @return registered attributes processors
     */
    protected final AttribtuesProcessor[] getAttributeProcessors() {
        return fAttributeProcessors;
    }

    private List<IAttribute> fetchAttributes(IWorkItem newWorkItem) throws TeamRepositoryException {
        List<IAttributeHandle> attributeHandles = new ArrayList<IAttributeHandle>();
        attributeHandles.addAll(fWorkItemServer.findBuiltInAttributes(newWorkItem.getProjectArea(), null));
        attributeHandles.addAll(newWorkItem.getCustomAttributes());
        List<IAttribute> attributes = fAuditableServer.resolveAuditables(attributeHandles,
                ItemProfile.createFullProfile(IAttribute.ITEM_TYPE), null);
        return attributes;
    }

    private IStatus prepareStatus(MultiStatus multiStatus) {
        String mergedStatusMessage = ""; //$NON-NLS-1$
        IStatus[] children = multiStatus.getChildren();
        boolean hasPriorMessage = false;
        for (int i = 0; i < children.length; i++) {
            if (!children[i].isOK()) {
                // Messages from non-OK children are joined with newlines; OK children add nothing.
                mergedStatusMessage += (hasPriorMessage ? ("\n" + children[i].getMessage()) : children[i].getMessage());  //$NON-NLS-1$
                hasPriorMessage = true;
            }
        }
        return new Status(multiStatus.getSeverity(), "com.ibm.team.workitem.service", mergedStatusMessage); //$NON-NLS-1$
    }
    
    public abstract static class AttribtuesProcessor {
        protected final IAuditableServer fAuditableServer;

        public AttribtuesProcessor(IAuditableServer auditableServer) {
            fAuditableServer = auditableServer;
        }

        /**
         * Checks if the value for an attribute has changed.
         * 
         * @param oldWorkItem old work item.
         * @param newWorkItem new work item.
         * @param attribute an attribute.
         * @return <code>true</code> if the value changed and <code>false</code> otherwise.
         * @throws TeamRepositoryException
         */
        protected final boolean hasValueChangedForAttribute(IWorkItem oldWorkItem,
                IWorkItem newWorkItem,
                IAttribute attribute) throws TeamRepositoryException {
            Object oldValue = null;
            Object newValue = null;

            // Comments are compared by count, so adding a comment counts as a change while editing
            // existing text does not.
            if (IWorkItem.COMMENTS_PROPERTY.equals(attribute.getIdentifier())) {
                oldValue = (oldWorkItem != null) ? oldWorkItem.getComments().getContents().length : 0;
                newValue = newWorkItem.getComments().getContents().length;
            } else {
                // A missing old item, or an old item without the attribute, gives null, so any new
                // value reads as a change.
                oldValue = (oldWorkItem != null && oldWorkItem.hasAttribute(attribute)) ? attribute.getValue(
                        fAuditableServer,
                        oldWorkItem, null) : null;
                newValue = attribute.getValue(fAuditableServer, newWorkItem, null);
            }

            return !AttributesAdvisorHelper.equals(newValue, oldValue);
        }

        /**
         * This method is called to update the work item (newWorkItem) based on the possibly changed values in its
         * attributes.
         * 
         * @param oldWorkItem the state of the work item before any changes.
         * @param newWorkItem the state of the work item to be saved.
         * @param attributes a list containing all relevant attributes of the work item.
         * @param saveParameter a saveParameter for a work item save operation.
         * @return a status indicating the success of the operation.
         * @throws TeamRepositoryException
         */
        public abstract IStatus processAttributes(IWorkItem oldWorkItem,
                IWorkItem newWorkItem,
                Collection<IAttribute> attributes,
                ISaveParameter saveParameter) throws TeamRepositoryException;
    }
}
