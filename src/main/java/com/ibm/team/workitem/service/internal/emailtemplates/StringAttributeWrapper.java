package com.ibm.team.workitem.service.internal.emailtemplates;

/**
 * Simple String wrapper, which returns the String in raw and formatted form.
 */
public class StringAttributeWrapper extends AbstractAttributeWrapper {

    private final String fPlainText;

    /**
     * plainText is stored as given, so getRaw may return null.
     */
    public StringAttributeWrapper(ITemplateEncodingContext encodingContext, String plainText) {
        super(encodingContext);
        fPlainText = plainText;
    }

    @Override
    public String getRaw() {
        return fPlainText;
    }
}
