/*
 * Formats attribute wrappers as plain text. For HTML wrappers it returns their stored text when
 * present, and otherwise converts the raw markup to plain text through XMLString. Every other
 * wrapper type returns its raw value unchanged. getInstance creates one shared instance on first
 * use.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.foundation.common.text.XMLString;

/**
 * Singleton {@link IEscapingContext}, converts html attributes to plain text and returns everything else raw.
 */
public class TextEscapingContext implements IEscapingContext {

    private static TextEscapingContext fInstance;
    
    public static TextEscapingContext getInstance() {
        if(fInstance == null)
            fInstance = new TextEscapingContext();
        return fInstance;
    }
    
    private TextEscapingContext() {       
    }
    
    @Override
    public String getFormatted(IAttributeWrapper attributeWrapper) {
        if(attributeWrapper instanceof HTMLAttributeWrapper) {
            HTMLAttributeWrapper htmlAttributeWrapper = (HTMLAttributeWrapper)attributeWrapper;
            // A stored text value takes precedence, so the XML-to-plain-text conversion runs only
            // when getText returns null.
            if(htmlAttributeWrapper.getText() != null){
                return htmlAttributeWrapper.getText();
            } else {
                return XMLString.createFromXMLText(attributeWrapper.getRaw()).getPlainText();
            }
        }
        return attributeWrapper.getRaw();
    }
}
