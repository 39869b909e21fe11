/*
 * Looks up localized strings by key in one properties bundle: getClientString goes through
 * ClientMessages with this class's single instance, while getServerString reads the bundle loaded
 * once when the class is initialized.
 */
package com.ibm.team.workitem.service.internal.oslc.resources.itemUpdaters;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.oslc.resources.itemUpdaters.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME);

    private static final Messages SELF = new Messages();

    private Messages() {
    }
    
    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
            // A missing key yields the key wrapped in exclamation marks, for example "!FOO!", so
            // callers get a visible marker instead of an exception.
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
