/*
 * Builds the icon and text shown for a work item handle on the server. Both public methods obtain
 * the work item through getItem and then look up its type in the item's project area. The icon
 * combines the type icon with an overlay chosen by the workflow state group. The text combines the
 * type name, id and plain summary according to the text hint.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.IImageContentService;
import com.ibm.team.workitem.common.internal.util.ImageURLPool;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URL;

/**
 * Label provider for workitems.
 */
public class WorkItemServerLabelProvider extends AbstractServerLabelProvider {

    public WorkItemServerLabelProvider() {
    }

    /**
     * Resolution is skipped only when the handle already is a work item whose loaded attributes
     * satisfy the profile. Any other handle is fetched through the auditable service with that
     * profile.
     */
    private IWorkItem getItem(IWorkItemHandle handle, ItemProfile<IWorkItem> profile, IWorkItemServer workItemServer) throws TeamRepositoryException {
        if (handle instanceof IWorkItem) {
            IWorkItem item = (IWorkItem) handle;
            if (profile.isMatched(item)) {
                return item;
            }
        }
        return (IWorkItem) workItemServer.getAuditableCommon().resolveAuditable(handle, profile, null);
    }
    
    public URL getImageUrl(Object element) throws TeamRepositoryException {
        
        IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
        // The icon path asks for the default profile, while getText asks only for the small one.
        IWorkItem workItem = getItem((IWorkItemHandle) element, IWorkItem.DEFAULT_PROFILE, workItemServer);
        
        IProjectAreaHandle projectArea = workItem.getProjectArea();
        IWorkItemType workItemType = workItemServer.findWorkItemType(projectArea, workItem.getWorkItemType(), null);

        // If the type cannot be found in the project area, the generic work item icon from the
        // common bundle is returned instead.
        if (workItemType != null) {

            IWorkflowInfo workflow = workItemServer.findWorkflowInfo(workItem, null);
            // Without workflow info the group defaults to 1, which matches neither overlay branch
            // and so yields the plain type icon.
            int stateGroup = workflow == null
                                ? 1
                                : workflow.getStateGroup(workItem.getState2());

            if (2 == stateGroup) {
                // Try to use a gray icon for this type.
                URL url = workItemType.getDimmedIconURL();

                // The complete overlay is added on both paths. Dim is set only on the path with no
                // dimmed icon and is left false below, where the icon is already gray.
                if (url == null) {
                    // If there isn't one, use the normal icon and
                    // ask the image service to dim it for us.
                    url = workItemType.getIconURL();

                    return LabelProviderUtils.getRemoteURL(url,
                            IImageContentService.OverlayPosition.BOTTOM_LEFT,
                            ImageURLPool.WORKITEM_COMPLETE_OVR,
                            true,
                            getRequestRepositoryURL());
                }

                return LabelProviderUtils.getRemoteURL(url,
                        IImageContentService.OverlayPosition.BOTTOM_LEFT,
                        ImageURLPool.WORKITEM_COMPLETE_OVR,
                        false,
                        getRequestRepositoryURL());
            } else if (4 == stateGroup) {
                // State group 4 keeps the normal, undimmed icon and adds the in-progress overlay
                // at the bottom left.
                return LabelProviderUtils.getRemoteURL(workItemType.getIconURL(),
                        IImageContentService.OverlayPosition.BOTTOM_LEFT,
                        ImageURLPool.WORKITEM_IN_PROGRESS_OVR,
                        false,
                        getRequestRepositoryURL());
            }
            // Every other state group gets the bare type icon with no overlay.
            return LabelProviderUtils.getRemoteURL(workItemType.getIconURL(), getRequestRepositoryURL());
        } else {
            return getBundleResourceUrl("com.ibm.team.workitem.common", "icons/obj16/wi_general.gif");
        }
    }

    public String getText(ServerLabelProviderContext context, Object element) throws TeamRepositoryException {
            IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
            IWorkItem workItem = getItem((IWorkItemHandle) element, IWorkItem.SMALL_PROFILE, workItemServer);
            IProjectAreaHandle projectArea = workItem.getProjectArea();
            IWorkItemType workItemType = workItemServer.findWorkItemType(projectArea, workItem.getWorkItemType(), null);
            // The type name stays null when the type is missing, and falls back to the identifier
            // when there is no display name. The hint cases below leave the name out whenever it
            // is null.
            String workItemTypeName = null;
            if (workItemType != null) {
                workItemTypeName = workItemType.getDisplayName();
                if (workItemTypeName == null) {
                    workItemTypeName = workItemType.getIdentifier();
                }
            }
            
            // For item 42 of type Defect with summary Fix login: hint 1 gives "42: Fix login",
            // hint 2 gives "Defect 42: Fix login", and any other hint gives "Defect 42". The
            // summary is converted from HTML to plain text first.
            switch (context.getTextHint()) {
            case 1:
                //  Id and summary
                return NLS.bind("{0}: {1}", Integer.valueOf(workItem.getId()), new Object[] { workItem.getHTMLSummary().getPlainText() });
            case 2:
                if (workItemTypeName != null) {
                    return NLS.bind("{0} {1}: {2}", workItemTypeName, new Object[] { Integer.valueOf(workItem.getId()), workItem.getHTMLSummary().getPlainText() });
                } else {
                    return NLS.bind("{0}: {1}", Integer.valueOf(workItem.getId()), new Object[] { workItem.getHTMLSummary().getPlainText() });
                }
            default:
                if (workItemTypeName != null) {
                    return NLS.bind("{0} {1}", workItemTypeName, new Object[] { Integer.valueOf(workItem.getId()) });
                } else {
                    return NLS.bind("{0}", Integer.valueOf(workItem.getId()), new Object[0]);
                }
            }
    }

}
