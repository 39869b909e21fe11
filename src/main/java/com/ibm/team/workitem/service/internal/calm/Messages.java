package com.ibm.team.workitem.service.internal.calm;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;

/**
 * Message Class to provide internationalized messages.
 *
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.calm.messages"; //$NON-NLS-1$

    /**
     * A single instance passed to ClientMessages, presumably as the anchor for locating the
     * bundle.
     */
    private static final Messages SELF = new Messages();

    
    private Messages() {
    }
    
    /**
     * Gets a translated message based on the given LocalizationContext.
     * @param context A context used to look up the resource.
     *  If null this parameter is ignored.
     * @param key  The message key in BUNDLE_NAME that maps to the message to be displayed.
     * @return
     */
    public static String getString(LocalizationContext context, String key) {
        // A null context falls back to the client bundle lookup, which is also what the static
        // getClientString users in this package rely on.
        if(context == null){
            return getClientString(key);
        }
        return context.getString(Messages.class ,BUNDLE_NAME, key);
    }
    
    /**
     * Gets a translated string from this plug-in.
     * 
     * @param key
     * Key for string in this plug-in.
     * 
     * @return The translated string, or if not found, the string with '!' before and after.
     */
    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
            // A missing key does not throw. It yields the key wrapped in exclamation marks, for
            // example "!CALMLink.X!", so missing translations show up visibly in output.
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }
}
