/*
 * Turns a deliverable handle into its display name by resolving the full deliverable through the
 * auditable service. No image is offered.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.service.IAuditableServer;

import java.net.URL;

/**
 * Label provider for Deliverables.
 */
public class DeliverableLabelProvider extends AbstractServerLabelProvider {

    public DeliverableLabelProvider() {
    }

    /**
     * Deliverables have no icon, so this always returns null.
     */
    public URL getImageUrl(Object element) {
        return null;
    }
    
    /**
     * The element must be a deliverable handle. The context is never read, so every text hint
     * gives the same name.
     */
    public String getText(ServerLabelProviderContext context, Object element) throws TeamRepositoryException {
                
            IDeliverable deliverable = getDeliverable((IDeliverableHandle) element);
            return deliverable.getName();
    }

    private IDeliverable getDeliverable(IDeliverableHandle deliverableHandle) throws TeamRepositoryException {
        // The service is fetched again on each call. The default profile is requested so that the
        // resolved deliverable can supply the name returned above.
        IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        return (IDeliverable) auditableServer.resolveAuditable(deliverableHandle, IDeliverable.DEFAULT_PROFILE, null);
    }

}
