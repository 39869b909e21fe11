/*
 * Looks up localized text for the json package from a resource bundle named after this class.
 */
package com.ibm.team.workitem.service.internal.json;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    /**
     * Lowercasing gives the bundle base name com.ibm.team.workitem.service.internal.json.messages.
     */
    private static final String BUNDLE_NAME = Messages.class.getName().toLowerCase();

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key returns the key between exclamation marks instead of throwing.
            return '!' + key + '!';
        }
    }
}
