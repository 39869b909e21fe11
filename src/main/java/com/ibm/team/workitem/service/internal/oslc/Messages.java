package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message bundle for the OSLC endpoint.
 *
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.oslc.messages"; //$NON-NLS-1$
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    private static final Messages SELF = new Messages();

    /**
     * Retrieve a sessionized string identified by key.
     * @param key
     * @return The string known by the identified key.
     */
    public static String getClientString(String key) {
        // A missing key yields "!key!" instead of an exception, so callers always get a
        // displayable string.
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
    /**
     * Retrieve a server string identified by key.
     * @param key
     * @return The string known by the identified key.
     */
    public static String getServerString(String key) {
        try {
            // This uses the server's default-locale bundle, unlike getClientString, which goes
            // through ClientMessages.
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
    private Messages() {
    }
}
