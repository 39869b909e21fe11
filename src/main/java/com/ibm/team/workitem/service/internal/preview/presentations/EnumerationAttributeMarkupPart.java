/*
 * Renders a single enumeration-style attribute value in one of three ways. Identifier values go to
 * the inherited fillLiteral. A String held by the work item type attribute is looked up in the
 * item's project area, so the type's icon and display name can be shown. Any other non-null value
 * becomes a plain spaced label.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public class EnumerationAttributeMarkupPart extends AttributeMarkupPart {

    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        Object value = getNonNullAttributeValue(monitor);
        if (value instanceof Identifier) {
            fillLiteral(builder, (Identifier) value, monitor);
        }
        else if (value instanceof String && getAttribute().getIdentifier().equals(IWorkItem.TYPE_PROPERTY)) {
            // there is no such thing as a Literal for the work item type
            IProjectArea projectArea = (IProjectArea) getAuditableCommon().resolveAuditable(getItem().getProjectArea(),
                    ItemProfile.PROJECT_AREA_DEFAULT, monitor);
            String type = (String) value;
            // The project area is resolved first because findWorkItemType searches one project
            // area for the type id; no progress monitor is passed to this lookup.
            IWorkItemType workItemType = getWorkItemCommon().findWorkItemType(projectArea, type, null);
            if (workItemType != null) {
                URL iconURL = workItemType.getIconURL();
                // With an icon, the image and its label both use the display name; without one,
                // only a spaced label is written.
                if (iconURL != null) {
                    builder.image(getImageURL(iconURL), workItemType.getDisplayName());
                    builder.imageLabel(workItemType.getDisplayName());
                }
                else {
                    builder.spacedLabel(workItemType.getDisplayName());
                }
            }
            else {
                // When no type with this id exists in the project area, the raw id string is shown
                // instead.
                builder.spacedLabel(type);
            }
        }
        else if (value != null) {
            builder.spacedLabel(value.toString());
        }
    }
}
