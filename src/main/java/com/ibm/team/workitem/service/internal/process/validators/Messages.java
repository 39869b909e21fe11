/*
 * Looks up localized messages for the process validators from one resource bundle, returning
 * "!key!" when a key cannot be found. Client strings are resolved through ClientMessages, while
 * getString reads the bundle loaded when the class is initialized.
 */
package com.ibm.team.workitem.service.internal.process.validators;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.process.validators.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    /**
     * Instance handed to ClientMessages so it can resolve strings against this class.
     */
    private static final Messages SELF = new Messages();

    private Messages() {}

    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (final MissingResourceException e) {
            // A missing key yields a visible marker, for example key "ABC" gives "!ABC!".
            return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
        }
    }

    public static String getString(String key) {
        try {
            // Reads the bundle loaded at class initialization, not the client-side lookup used
            // above.
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
        }
    }
}
