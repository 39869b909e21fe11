/*
 * Looks up localized strings in the emailtemplates messages bundle. getString uses the given
 * LocalizationContext, or a client-side lookup when that context is null. getServerString reads
 * the bundle loaded once at class initialization for the JVM default locale. A missing key comes
 * back wrapped in exclamation marks rather than as an exception.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.emailtemplates.messages"; //$NON-NLS-1$
    
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Shared instance passed to ClientMessages as the object that owns the bundle, since the
     * constructor is private.
     */
    private static final Messages SELF = new Messages();
    
    private Messages() {
    }

    public static String getString(LocalizationContext context, String key) {
        if(context == null) {
            return getClientString(key);
        } else {
            return context.getString(Messages.class, BUNDLE_NAME, key);
        }        
    }
    
    private static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
            // For example, a missing key "A.B" yields "!A.B!", so a broken lookup shows up in the
            // text instead of failing.
            return '!' + key + '!';
        }
    }
    
    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
