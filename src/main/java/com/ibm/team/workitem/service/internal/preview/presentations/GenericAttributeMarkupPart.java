/*
 * Renders one attribute value, or one list element, for attributes without a dedicated part. A
 * null value shows the attribute's default value and a String shows as a plain label. Other values
 * get their text, and unless the attribute type is in NON_ICON_TYPES an icon, from the server
 * label provider. Item handles are also linked to the item, and category labels containing a slash
 * are split into two styled spans. The boolean result tells the caller whether an icon was
 * written.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.model.AttributeTypes;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public class GenericAttributeMarkupPart extends CollectionAwareAttributeMarkupPart {
    
    /**
     * context to request a text representation from the labelProvider
     */
    private static final ServerLabelProviderContext TEXT_HINT = new ServerLabelProviderContext(2);
    
    /**
     * types that will not be prefixed by an icon
     */
    private static final Collection<String> NON_ICON_TYPES = Arrays.asList("category", "contributor",
            "deliverable", "interval", "timestamp");
    
    @Override
    protected boolean fillValueContent(Object value, MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        if (value == null) {
            builder.spacedLabel(getDefaultAttributeValue());
        }
        else if (value instanceof String) {
            builder.spacedLabel(value.toString(), true);
        }
        else {
            // needsIcon is checked first, so the label provider is never asked for an image for a
            // type that shows none.
            URL iconURL = needsIcon() ? getServerLabelProvider().getImageUrl(value) : null;
            String label = getServerLabelProvider().getText(TEXT_HINT, value);
            // Only the category attribute gets the structured form, and only when its label
            // contains a slash.
            boolean hasStructure = WorkItemAttributes.getAttributeId(WorkItemAttributes.CATEGORY).equals(getAttribute().getIdentifier());
            if (label.indexOf("/") < 0) {
                hasStructure = false;
            }
            if (hasStructure) {
                // The text before and after the first slash is XML-escaped separately and wrapped
                // in "btd" spans, joined by a span holding the slash; for "a/b/c" the second span
                // gets "b/c".
                label = new StringBuilder("<span class=\"btd\">").append(XMLString.createFromPlainText(label.substring(0, label.indexOf("/"))).getXMLText()).append("</span>")
                        .append("<span>/</span>")
                        .append("<span class=\"btd\">").append(XMLString.createFromPlainText(label.substring(label.indexOf("/") + 1)).getXMLText()).append("</span>").toString();
            }
            // Only item handles get a link target; other values produce no URI and are written as
            // labels.
            URI uri = value instanceof IItemHandle ? toURI((IItemHandle) value) : null;
            // Four cases follow: icon with link, icon alone, link alone, and plain label. In each
            // one, the structured label is passed as ready-made XML text, while the plain label
            // takes the escaping path.
            if (iconURL != null) {
                builder.image(iconURL.toString(), label);
                if (uri != null) {
                    // FIXME: every building block that renders the textual part of a label must be changed to render the hasStructure
                    // information correctly
                    if (!hasStructure) {
                        builder.imageLink(uri.toString(), label, true);    
                    } else {
                        builder.imageLink(uri.toString(), XMLString.createFromXMLText(label));
                    }
                }
                else {
                    if (!hasStructure) {
                        builder.imageLabel(label, true, true);
                    } else {
                        builder.imageLabel(XMLString.createFromXMLText(label));
                    }
                }
            }
            else {
                if (uri != null) {
                    if (!hasStructure) {
                        builder.spacedLink(uri.toString(), label, true);
                    } else {
                        builder.spacedLink(uri.toString(), XMLString.createFromXMLText(label), false);
                    }
                }
                else {
                    if (!hasStructure) {
                        builder.spacedLabel(label, true);
                    } else {
                        builder.spacedContent(label, false);
                    }
                }
            }
            // Only this branch can return true; null and String values always report that no icon
            // was written.
            if (iconURL != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * For list attribute types the contained element type is checked, so a list of contributors is
     * also shown without icons.
     */
    protected boolean needsIcon() {
        String attributeType = getAttribute().getAttributeType();
        if (AttributeTypes.isListAttributeType(attributeType)) {
            attributeType = AttributeTypes.getContainedType(attributeType);
        }
        return !NON_ICON_TYPES.contains(attributeType);
    }

}
