/*
 * Renders a String rich-text description inside a description div, after sanitizing it and
 * detecting links. Outside the web context, text whose plain length exceeds 500 characters is
 * trimmed and followed by a show-more link. An expandDescription script, stored in the head
 * definitions and also written inline, replaces the trimmed span with the full escaped text. Bidi
 * embedding marks become direction divs, a fixed-width style is registered under CSS_KEY, and
 * non-String values produce no output.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeTypes;

import org.eclipse.core.runtime.IProgressMonitor;

public class DescriptionAttributeMarkupPart extends HTMLAttributeMarkupPart {

    private static final String CSS_KEY = "com.ibm.team.workitem.service.internal.preview.presentations.DescriptionPresentationHoverPart"; //$NON-NLS-1$
    /**
     * Limit on plain-text length: a 650-character description is trimmed, while a 500-character
     * one is not.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 500;
    private static final String ID = "DescriptionAttributeMarkupPart"; //$NON-NLS-1$


    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        Object value = getNonNullAttributeValue(monitor);
        if (value instanceof String) {
            String id = getAttribute().getIdentifier() != null ? new StringBuilder(String.valueOf(getAttribute().getIdentifier())).append(ID).toString() : ID; //$NON-NLS-1$
            // Extended rich-text attribute types are sanitized with the flag true, all other types
            // with false.
            XMLString contentAsXML = detectLinks(Utils.sanitize(XMLString.createFromXMLText((String) value), 
                            AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(getAttribute().getAttributeType())));
                        
            String contentText = contentAsXML.getXMLText();
            // The web context always gets the full text; trimming happens only elsewhere.
            boolean showFullContent = isWebContext();
            // Length is measured on plain text, so markup does not count toward the limit, while
            // the content actually trimmed is the XML text.
            boolean trim = !showFullContent
                    && contentAsXML.getPlainText().length() > MAX_DESCRIPTION_LENGTH;
            
            builder.xml("<div class=\"description\">");
            if (trim) {
                // This span id must match the one expandDescription looks up, or the show-more
                // link replaces nothing.
                builder.xml("<span id=\"").plain(id).xml("\">");
                builder.xml(convertTextWithMarksToDivs(MarkupUtil.trim(contentText, MAX_DESCRIPTION_LENGTH)));
                builder.xml(NLS.bind("<br /><a class=\"yellow\" href=\"\" onClick=\"expandDescription(); return false;\"><img border=\"0\" src=\"{0}\" /> {1}</a>", fChevronImageUri, new Object[] { Messages.getClientString("DescriptionAttributeMarkupPart.SHOW_MORE") }));
                builder.xml("</span>");
            } else 
                builder.xml(convertTextWithMarksToDivs(contentText));
            builder.xml("</div>");
            if (trim) {
                MarkupBuilder javascript = new MarkupBuilder();
                javascript.xml("<script type=\"text/javascript\">"); //$NON-NLS-1$
                javascript.xml("function expandDescription() {"); //$NON-NLS-1$
                // The full text is escaped because it sits inside a single-quoted JavaScript
                // literal, where an unescaped quote or newline would end or break the literal.
                javascript.xml("  document.getElementById('").plain(id).xml("').innerHTML = '") //$NON-NLS-1$ //$NON-NLS-2$
                .xml(escapeJavascriptString(contentText))
                .xml("';"); //$NON-NLS-1$
                javascript.xml("}"); //$NON-NLS-1$
                javascript.xml("</script>"); //$NON-NLS-1$
                getHeadDefinitions().put("expandDescription", javascript.toString());  //$NON-NLS-1$
                builder.xml(javascript.toString());
            }             
            // The style is registered on every String value, whether or not anything was trimmed.
            StringBuilder css = new StringBuilder();
            css.append("<style type=\"text/css\">");
            css.append("div.description {line-height: 120%; width: 500px;}");
            css.append("</style>");
            getHeadDefinitions().put(CSS_KEY, css.toString());            
        }
    }
    
    /**
     * Escapes backslash, both quote characters, newline and carriage return so that the content can
     * sit inside a single-quoted JavaScript literal. Other characters pass unchanged.
     */
    private String escapeJavascriptString(String string) {
        MarkupBuilder buffer = new MarkupBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case '\\':
            case '\'':
            case '"':
                buffer.xml("\\");
                buffer.xml(String.valueOf(c));
                break;
            case '\n':
                buffer.xml("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                buffer.xml("\\r"); //$NON-NLS-1$
                break;
            default:
                buffer.xml(String.valueOf(c));
                break;
            }
        }
        return buffer.toString();
    }        
    
    /**
     * Replaces U+202A (left-to-right embedding) with an ltr div, U+202B (right-to-left embedding)
     * with an rtl div, and U+202C (pop directional formatting) with a closing div. Null passes
     * through unchanged.
     */
    private String convertTextWithMarksToDivs(String value) {
        String txt = value;
        if (txt != null) {
            txt = txt.replaceAll("\u202a", "<div dir=\"ltr\" align=\"left\">"); //$NON-NLS-1$ //$NON-NLS-2$
            txt = txt.replaceAll("\u202b", "<div dir=\"rtl\" align=\"right\">"); //$NON-NLS-1$ //$NON-NLS-2$
            txt = txt.replaceAll("\u202c", "</div>"); //$NON-NLS-1$
        }
        return txt;
    }
}
