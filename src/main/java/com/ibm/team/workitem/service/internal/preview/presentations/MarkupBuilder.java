package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.internal.util.XMLBuilder;
import com.ibm.team.foundation.common.text.XMLString;

import java.net.URI;

/**
 * Builder-style API for creating HTML content.
 */
public class MarkupBuilder extends XMLBuilder {

    /**
     * Adds a link definition.
     *
     * Example link: &lt;a href=\"http://host/example\"&gt;Whatever&lt;/a&gt;
     */
    public MarkupBuilder link(String href, String name) {
        // plain() is used for text and attribute values, xml() for literal markup; swapping them
        // would emit user text unescaped.
        return
                xml("<a href=\"").plain(href).xml("\">").plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    
    /**
     * Adds a link definition with directionality embedding marked.
     *
     * Example link: &lt;a href=\"http://host/example\" class=\"btd\"&gt;Whatever&lt;/a&gt;
     */
    public MarkupBuilder link(String href, String name, boolean isDirectionalityUserInput) {
		// The "btd" class marks user-entered text that needs directionality embedding.
		if (isDirectionalityUserInput) {
			return 
			    xml("<a href=\"").plain(href).xml("\" class=\"btd\">").plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			return link(href, name);
		}
	}
    
	/**
	 * Adds a link definition with a text which already contains xml content
	 * (for instance a span)
	 *
	 * Example link: &lt;a href=\"http://host/example\"&gt;&lt;span&gt;Whatever&lt;/span&gt;&lt;/a&gt;
	 */
    public MarkupBuilder link(String href, XMLString content) {
    	// The content is appended as markup without escaping; callers must pass well-formed
    	// XMLString content.
    	return
		xml("<a href=\"").plain(href).xml("\">").append(content).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    
    /**
     * Adds a link definition with a text which already contains xml content
	 * (for instance a span) with directionality embedding marked.
	 *
	 * Example link: &lt;a href=\"http://host/example\" class="btd"&gt;&lt;span&gt;Whatever&lt;/span&gt;&lt;/a&gt;
     */
    public MarkupBuilder link(String href, XMLString content, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		return
    		xml("<a href=\"").plain(href).xml("\" class=\"btd\">").append(content).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	} else {
    		return link(href, content);
    	}
    }

    /**
     * Adds a link definition with supplementary text (rollover hint).
     *
     * Example link: &lt;a href=\"http://host/example\" title=\"Example\"&gt;Whatever&lt;/a&gt;
     */
    public MarkupBuilder link(String href, String name, String alt) {
        return
                xml("<a href=\"").plain(href).xml("\" title=\"").plain(alt).xml("\">").plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
	
    /**
     * Adds a link definition with supplementary text (rollover hint) with directionality
     * embedding marked.
     * 
     * Example link: &lt;a href=\"http://host/example\" title=\"Example\" class=\"btd\"&gt;Whatever&lt;/a&gt;
     */
	public MarkupBuilder link(String href, String name, String alt, boolean isDirectionalityUserInput) {
		if (isDirectionalityUserInput) {
			return 
			xml("<a href=\"").plain(href).xml("\" title=\"").plain(alt).xml("\" class=\"btd\">").plain(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		} else {
			return link(href, name, alt);
		}
	}

    /**
     * Adds a link definition if the link is non-null.
     */
    public MarkupBuilder linkConditional(URI href, String name) {
        // With a null URI only the escaped name is written, with no anchor.
        if (href == null)
            return plain(name);
        return link(href.toString(), name);
    }
    
    /**
     * Adds a link definition if the link is non-null.
     */
    public MarkupBuilder linkConditional(URI href, String name, boolean isDirectionalityUserInput) {
        // Without directionality marking this falls back to the unmarked overload. With it, a null
        // URI gives a "btd" span so the text is still marked.
        if (!isDirectionalityUserInput) {
        	return linkConditional(href, name);
        }
        if (href == null)
        	return 
        	xml("<span class=\"btd\">").plain(name).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        return link(href.toString(), name, isDirectionalityUserInput);
    }
    
    /**
     * Adds a link definition with supplementary text (rollover hint) if the link is non-null.
     */
    public MarkupBuilder linkConditional(URI href, String name, String alt) {
        if (href == null)
            return plain(name);
        return link(href.toString(), name, alt);
    }
    
    /**
     * Adds a link definition with supplementary text (rollover hint) with directionality
     * embedding marked, if the link is non-null.
     */
    public MarkupBuilder linkConditional(URI href, String name, String alt, boolean isDirectionalityUserInput) {
        if (!isDirectionalityUserInput) {
        	return linkConditional(href, name, alt);
        }
        // Null href with directionality gives a marked span; the alt text is dropped in that case.
        if (href == null)
        	return 
        	xml("<span class=\"btd\">").plain(name).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        return link(href.toString(), name, alt, isDirectionalityUserInput);
    }

    /**
     * Adds an image definition.
     */
    public MarkupBuilder image(String src, String alt) {
    	return image(src, alt, ""); //$NON-NLS-1$
    }
    
    /**
     * Adds an image definition with custom style.
     */
    public MarkupBuilder image(String src, String alt, String styles) {
        // The styles string is inserted raw into the style attribute, unlike src and alt, which
        // are escaped through plain().
        return xml("<img border=\"0\" style=\"" + styles + "\" src=\"").plain(src).xml("\" alt=\"").plain(alt).xml("\" />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
    
    /**
     * Adds a label for following icon.
     */
    public MarkupBuilder imageLabel(String text) {
    	return imageLabel(text, true);
    }
    
    /**
     * Adds a label for following icon.
     */
    public MarkupBuilder imageLabel(String text, boolean allowManualLineBreaks) {
    	// With line breaks allowed the label may wrap; otherwise nowrap keeps it on one line
    	// beside the icon.
    	if(allowManualLineBreaks) {
    		return xml("<span style=\"padding-left:3px;vertical-align:top;\">").plain(text).xml("</span>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	} else {
    		return xml("<span style=\"padding-left:3px;vertical-align:top;white-space:nowrap;\">").plain(text).xml("</span>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	}
    }

    /**
     * Adds a label for following icon with directionality
     * embedding marked if specified.
     * 
     * Example span: &lt;span class="btd" style="padding-left:3px;vertical-align:top;"&gt;Whatever&lt;/span&gt;
     */
    public MarkupBuilder imageLabel(String text, boolean allowManualLineBreaks, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		if(allowManualLineBreaks) {
    			return xml("<span class=\"btd\" style=\"padding-left:3px;vertical-align:top;\">").plain(text).xml("</span>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		} else {
    			return xml("<span class=\"btd\" style=\"padding-left:3px;vertical-align:top;white-space:nowrap;\">").plain(text).xml("</span>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    		}
    	} else {
    		return imageLabel(text, allowManualLineBreaks);
    	}
    }
    
    /**
     * Adds a label for following icon.
     */
    public MarkupBuilder imageLabel(XMLString content) {
    	return xml("<span style=\"padding-left:3px;vertical-align:top;\">").append(content).xml("</span>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    
    /**
     * Adds a label for following icon. Labels which are supposed to have directionality
     * embedding applied must be marked as user input.
     */
    public MarkupBuilder imageLabel(XMLString content, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		return xml("<span class=\"btd\" style=\"padding-left:3px;vertical-align:top;\">").append(content).xml("</span>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	} else {
    		return imageLabel(content);
    	}
    }
    
    /**
     * Adds a colored label with the given font weight
     */
    public MarkupBuilder styledLabel(String label, String color, String fontWeight) {
        return xml("<span style=\"color: ").plain(color).xml("; font-weight: ").plain(fontWeight).xml(";\">").plain(label).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$  
    }

    /**
     * Adds a colored label with the given font weight and font style
     */
    public MarkupBuilder styledLabel(String label, String color, String fontWeight, String fontstyle) {
        return xml("<span style=\"color: ").plain(color).xml("; font-weight: ").plain(fontWeight).xml("; font-style: ").plain(fontstyle).xml(";\">").plain(label).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$  //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$  
    }
    
    /**
     * Adds a colored label with the given font weight, with directionality
     * embedding marked if specified.
     */
    public MarkupBuilder styledLabel(String label, String color, String fontWeight, boolean isDirectionalityUserInput) {
        if (isDirectionalityUserInput) {
        	return xml("<span class=\"btd\" style=\"color: ").plain(color).xml("; font-weight: ").plain(fontWeight).xml(";\">").plain(label).xml("</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$  
        } else {
        	return styledLabel(label, color, fontWeight);
        }
    }

    /**
     * Adds an image link definition.
     */
    public MarkupBuilder imageLink(String href, String name) {
        return
            xml("<a style=\"padding-left:3px;vertical-align:top;\" href=\"").plain(href).xml("\">").plain(name).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Adds an image link definition with directionality embedding marked if specified.
     */
    public MarkupBuilder imageLink(String href, String name, boolean isDirectionalityUserInput) {
    	 if (isDirectionalityUserInput) {
    		 return
    		 xml("<a class=\"btd\" style=\"padding-left:3px;vertical-align:top;\" href=\"").plain(href).xml("\">").plain(name).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    	 } else {
    		 return imageLink(href, name);
    	 }
    }
    
    /**
     * Adds an image link which can contain styled content
     * (for instance styled spans)
     */
    public MarkupBuilder imageLink(String href, XMLString content) {
    	return
        xml("<a style=\"padding-left:3px;vertical-align:top;\" href=\"").plain(href).xml("\">").append(content).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    
    /**
     * Adds an image link which can contain styled content
     * (for instance styled spans) with directionality
     * embedding marked if specified.
     */
    public MarkupBuilder imageLink(String href, XMLString content, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    	return
        xml("<a class=\"btd\" style=\"padding-left:3px;vertical-align:top;\" href=\"").plain(href).xml("\">").append(content).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$   	
        } else {
    		return imageLink(href, content);
    	}
    }
    
    /**
     * Adds a struck-through image link definition.
     */
    public MarkupBuilder imageStrikeThroughLink(String href, String name) {
        return
            xml("<a style=\"padding-left:3px;vertical-align:top;text-decoration: line-through;\" href=\"").plain(href).xml("\">").plain(name).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    
    /**
     * Adds a struck-through image link definition.
     */
    public MarkupBuilder imageStrikeThroughLink(String href, String name, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		return
            xml("<a class=\"btd\" style=\"padding-left:3px;vertical-align:top;text-decoration: line-through;\" href=\"").plain(href).xml("\">").plain(name).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    	} else {
    		return imageStrikeThroughLink(href, name);
    	}
    }

    /**
     * Adds a link definition which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedLink(String href, String name) {
        return spacedLink(href, name, null, false);
    }
    
    /**
     * Adds a link definition which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedLink(String href, String name, boolean isDirectionalityUserInput) {
        return spacedLink(href, name, null, isDirectionalityUserInput);
    }
    
    /**
     * Adds a link definition which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedLink(String href, XMLString name, boolean isDirectionalityUserInput) {
        // Marker includes the surrounding spaces, giving either "<a class=\"btd\" href=" or "<a
        // href=".
        String directionMarker = (isDirectionalityUserInput ? " class=\"btd\" " : " "); //$NON-NLS-1$
    	// The 19px indent lines content up under the label text of an image link above it.
    	xml("<div style=\"padding-left:19px;vertical-align:top;\">"); //$NON-NLS-1$
        xml("<a" + directionMarker + "href=\"").plain(href).xml("\">").append(name).xml("</a>"); //$NON-NLS-1$ //$NON-NLS-2$
        xml("</div>"); //$NON-NLS-1$
        return this;
    }
    
    /**
     * Adds a link definition which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedLink(String href, String name, String alt, boolean isDirectionalityUserInput) {
    	String directionMarker = (isDirectionalityUserInput ? " class=\"btd\" " : " "); //$NON-NLS-1$
        xml("<div style=\"padding-left:19px;vertical-align:top;\">"); //$NON-NLS-1$
        // A null alt omits the title attribute entirely instead of writing an empty one.
        if (alt != null)
        	xml("<a" + directionMarker + "href=\"").plain(href).xml("\" title=\"").plain(alt).xml("\">").plain(name).xml("</a>" );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        else 
        	xml("<a" + directionMarker + "href=\"").plain(href).xml("\">").plain(name).xml("</a>" );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        xml("</div>"); //$NON-NLS-1$
        return this;
    }
    
    /**
     * Adds a colored link definition with supplementary text (rollover hint).
     *
     * Example link: &lt;a style=\"color: red;\" title=\"Example\" href=\"http://host/example\"&gt;Whatever&lt;/a&gt;
     */
    public MarkupBuilder coloredLink(String href, String name, String alt, String color) {
    	xml("<a style=\"color: ").plain(color).xml(";\" title=\"").plain(alt).xml("\" href=\"").plain(href).xml("\">").plain(name).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        return this;
    }
    
    /**
     * Adds a colored link definition with supplementary text (rollover hint) with directionality
     * embedding marked.
     *
     * Example link: &lt;a class=\"btd\" style=\"color: red;\" title=\"Example\" href=\"http://host/example\"&gt;Whatever&lt;/a&gt;
     */
    public MarkupBuilder coloredLink(String href, String name, String alt, String color, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		xml("<a class=\"btd\" style=\"color: ").plain(color).xml(";\" title=\"").plain(alt).xml("\" href=\"").plain(href).xml("\">").plain(name).xml("</a>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    		return this;
    	} else {
    		return coloredLink(href, name, alt, color);
    	}
    }

    /**
     * Adds a label which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedLabel(String label) {
    	xml("<div style=\"padding-left:19px;vertical-align:top;\">").plain(label).xml("</div>");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return this;
    }
    
    /**
     * Adds a label which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedLabel(String label, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		xml("<div style=\"padding-left:19px;vertical-align:top;text-align:left\" class=\"btd\">").plain(label).xml("</div>");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        return this;
    	} else {
    		return spacedLabel(label);
    	}
    }

    /**
     * Adds a colored label which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder coloredSpacedLabel(String label, String color) {
    	xml("<div style=\"padding-left:19px;vertical-align:top; color: ").plain(color).xml(";\">").plain(label).xml("</div>");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        return this;
    }
    
    /**
     * Adds a colored label which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder coloredSpacedLabel(String label, String color, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		xml("<div class=\"btd\" style=\"padding-left:19px;vertical-align:top; color: ").plain(color).xml(";\">").plain(label).xml("</div>");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        return this;
    	} else {
    		return coloredSpacedLabel(label, color);
    	}
    }

    /**
     * Adds content which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedContent(String xml) {
    	// The argument is written as raw markup, not escaped.
    	xml("<div style=\"padding-left:19px;vertical-align:top;\">").xml(xml).xml("</div>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return this;
    }
    
    /**
     * Adds content which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedContent(String xml, String style) {
        // The style text is concatenated into the attribute unescaped, after the fixed indent
        // rules.
        xml("<div style=\"padding-left:19px;vertical-align:top;" + style + ";\">").xml(xml).xml("</div>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        return this;
    }
    
    /**
     * Adds content which is indented to align with an image link above it in the
     * generated results.
     */
    public MarkupBuilder spacedContent(String xml, boolean isDirectionalityUserInput) {
    	if (isDirectionalityUserInput) {
    		xml("<div class=\"btd\" style=\"padding-left:19px;vertical-align:top;\">").xml(xml).xml("</div>");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return this;
    	} else {
    		return spacedContent(xml);
    	}
    }

    /**
     * Overrides narrow the return type to MarkupBuilder so chained calls keep access to the
     * methods here; the casts rely on the base returning this.
     */
    @Override
    public MarkupBuilder plain(String plain) {
        return (MarkupBuilder) super.plain(plain);
    }

    @Override
    public MarkupBuilder xml(String xml) {
        return (MarkupBuilder) super.xml(xml);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public int length() {
        return super.length();
    }

    @Override
    public MarkupBuilder append(XMLString xml) {
        return (MarkupBuilder) super.append(xml); 
    }
}
