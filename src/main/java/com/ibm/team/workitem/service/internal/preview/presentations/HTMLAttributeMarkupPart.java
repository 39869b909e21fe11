/*
 * Renders rich-text attributes, choosing one of three cases by attribute id. The summary is bound
 * with the item id into a localized message and sanitized, then put after the item's type icon; it
 * is either shown with its detected links or linked as a whole to the item. The description is
 * handed to a DescriptionAttributeMarkupPart initialized from this part. Any other String value is
 * sanitized and has links detected; non-String values write nothing.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeTypes;

import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public class HTMLAttributeMarkupPart extends AttributeMarkupPart {

    

    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        if (WorkItemAttributes.getAttributeId(WorkItemAttributes.SUMMARY).equals(getAttribute().getIdentifier())) {
            Object value = getNonNullAttributeValue(monitor);
            if (value instanceof String) {
                // The id and summary are bound into the message first, and the result is parsed as
                // XML text and sanitized.
                String str = NLS.bind(Messages.getClientString("HTMLAttributeMarkupPart.ID_SUMMARY"), getItem().getId(), new Object[] {(String)value}); //$NON-NLS-1$
                

                XMLString xmlValue = Utils.sanitize(XMLString.createFromXMLText(str));
                URL typeImage = getServerLabelProvider().getImageUrl(getItem());
                if (typeImage != null) {
                    // the getImageURL will qualify the image URL for attachment output
                    builder.image(getImageURL(typeImage), ""); //$NON-NLS-1$
                }
                XMLString xmlValueWithLinks = detectLinks(xmlValue);
                // When printing, or when detectLinks changed the text, the summary is written with
                // its own links; only otherwise is the whole summary wrapped in one link to the
                // item, so embedded links are never placed inside it.
                if (isPrintContext() || !xmlValueWithLinks.equals(xmlValue)) {
                    // With a type icon, imageLabel pairs the text with that image; without one,
                    // the markup is appended directly.
                    if (typeImage != null) {
                        builder.imageLabel(xmlValueWithLinks);
                    }
                    else {
                        builder.append(xmlValueWithLinks);
                    }
                } else {
                    URI itemUri = toURI(getItem());
                    if (typeImage != null) {
                        builder.imageLink(itemUri.toString(), xmlValue);
                    } else {
                        builder.link(itemUri.toString(), xmlValue);
                    }
                }
            }
        }
        else if (WorkItemAttributes.getAttributeId(WorkItemAttributes.DESCRIPTION).equals(getAttribute().getIdentifier())) {
            DescriptionAttributeMarkupPart part = new DescriptionAttributeMarkupPart();
            // The delegate is initialized from this part and writes into the same builder and
            // monitor.
            part.initialize(this);
            part.fillPartContent(builder, monitor);
        }
        else {
            Object value = getNonNullAttributeValue(monitor);
            if (value instanceof String) {
                String str = (String)value;

                // The second argument to sanitize is true only for attribute types listed in
                // EXTENDED_RICH_TEXT_TYPES.
                XMLString xmlValue = Utils.sanitize(XMLString.createFromXMLText(str),
                        AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(getAttribute().getAttributeType()));
                builder.append(detectLinks(xmlValue));
            }
        }
    }

  

}
