package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages for the work item service
 */
public class Messages
{
    // key for bundle file
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.messages"; //$NON-NLS-1$

    // resource bundle for server messages
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    // singleton instance
    private static final Messages SELF = new Messages();

	private Messages() { }

    /**
     * Get a client message
     * @param key template key
     */
    public static String getClientString(String key)
    {
    	try {
            // run message bundle through client localization
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch( MissingResourceException ex ) {
            // A missing key comes back wrapped in exclamation marks instead of throwing, so the
            // gap shows in the text.
            return '!'+key+'!';
        }
    }

    /**
     * Get a server message
     * @param key template key
     */
    public static String getServerString(String key)
    {
		try {
            // use server bundle directly
            return RESOURCE_BUNDLE.getString(key);    		
    	} catch( MissingResourceException ex ) {
            return '!'+key+'!';
        }
    }
    
    /**
     * A null context falls back to the server bundle instead of client localization.
     */
    public static String getString(WorkItemProcessMigrationHelper.Localizer context, String key) {
    	if (context == null) {
    		return getServerString(key);
    	}
    	return context.getString(Messages.class, BUNDLE_NAME, key);
    }
    
    public static String getString(LocalizationContext context, String key) {
    	if (context == null) {
    		return getServerString(key);
    	}
    	return context.getString(Messages.class, BUNDLE_NAME, key);
    }

}
