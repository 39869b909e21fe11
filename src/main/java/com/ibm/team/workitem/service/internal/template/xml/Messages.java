/*
 * Looks up text from a resource bundle loaded once when the class is initialized. A missing key is
 * returned wrapped in exclamation marks instead of throwing; for example, key x gives !x!.
 */
package com.ibm.team.workitem.service.internal.template.xml;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.template.xml.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE= ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
