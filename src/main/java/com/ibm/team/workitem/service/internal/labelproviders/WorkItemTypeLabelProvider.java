/*
 * Labels a work item type with its display name and with its icon mapped onto the requesting
 * server. The text hint is ignored, and a type without an icon gets a null image URL.
 */
package com.ibm.team.workitem.service.internal.labelproviders;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.workitem.common.model.IWorkItemType;

import java.net.URL;

public class WorkItemTypeLabelProvider extends AbstractServerLabelProvider {
    public WorkItemTypeLabelProvider() {
    }
    public URL getImageUrl(Object element) {
        IWorkItemType workItemType = (IWorkItemType) element;
        return LabelProviderUtils.getRemoteURL(workItemType.getIconURL(), getRequestRepositoryURL());
    }
    
    public String getText(ServerLabelProviderContext context, Object element) {
        IWorkItemType workItemType = (IWorkItemType) element;
        return workItemType.getDisplayName();
    }
    
}
