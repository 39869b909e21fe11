/*
 * Resolves localized strings from the query messages bundle. It uses the caller's
 * LocalizationContext when one is given, and falls back to client messages otherwise.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;

/**
 * Message/String lookup
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.rest.query.messages"; //$NON-NLS-1$
    
    /**
     * This sole instance is passed to ClientMessages as the owner of the bundle lookup.
     */
    private final static Messages SELF = new Messages();

    private Messages() {
        // singleton
    }

    public static String getString(LocalizationContext context, String key) {
        if (context == null)
            return getClientString(key);
        return context.getString(Messages.class, BUNDLE_NAME, key);
    }

    /**
     * A missing key yields the key wrapped in exclamation marks, for example "!label!", instead of
     * an exception.
     */
    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
