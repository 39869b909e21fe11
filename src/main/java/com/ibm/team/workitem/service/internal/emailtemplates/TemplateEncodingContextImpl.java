/*
 * Holds the localization and escaping contexts that attribute wrappers read when they format
 * values for a template. The constructor requires both contexts to be non-null. The setters let a
 * caller switch either context on the same instance, so later formatting uses the new one.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

/**
 * Simple implementation of {@link ITemplateEncodingContext}, which just holds the localization and escaping contexts.
 */

public class TemplateEncodingContextImpl implements ITemplateEncodingContext {
    
    private LocalizationContext fLocalizationContext;
    private IEscapingContext fEscapingContext;
    
    public TemplateEncodingContextImpl(LocalizationContext localizationContext, IEscapingContext escapingContext) {
        // Both checks run before any field is assigned, so a failed construction never yields a
        // half-initialized object.
        if(localizationContext == null) {
            throw new IllegalArgumentException("localizationContext must not be null"); //$NON-NLS-1$
        }
        if(escapingContext == null) {
            throw new IllegalArgumentException("escapingContext must not be null"); //$NON-NLS-1$
        }
        fLocalizationContext = localizationContext;
        fEscapingContext = escapingContext;        
    }
    
    @Override
    public IEscapingContext getCurrentEscapingContext() {
        return fEscapingContext;
    }

    @Override
    public LocalizationContext getCurrentLocalizationContext() {
        return fLocalizationContext;
    }

    /**
     * Takes effect on the next getCurrentEscapingContext call, so wrappers that share this
     * instance pick up the change.
     */
    public void setEscapingContext(IEscapingContext context) {
        fEscapingContext = context;
    }
    
    public void setLocalizationContext(LocalizationContext localizationContext) {
        fLocalizationContext = localizationContext;
    }

}
