/*
 * Renders a Boolean attribute value as a checked or unchecked checkbox icon from the
 * com.ibm.team.workitem.service bundle, with the value's text as the image text. Any other
 * non-null value is shown as a plain spaced label, and null produces no output.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class BooleanAttributeMarkupPart extends AttributeMarkupPart {



    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        Object value = getNonNullAttributeValue(monitor);
        if (value instanceof Boolean) {
            Boolean booleanValue = (Boolean) value;
            // True selects the checked icon and false selects the unchecked one.
            String path = booleanValue.booleanValue() ? "icons/obj16/checkbox_checked.gif" : "icons/obj16/checkbox_unchecked.gif"; 
            URL iconURL = FileLocator.find(
                    "com.ibm.team.workitem.service", // plugin id
                    new Path(path));
          
            builder.image(getImageURL(iconURL), value.toString());
        } else if (value != null) {
            builder.spacedLabel(value.toString());
        }
    }
  
}
