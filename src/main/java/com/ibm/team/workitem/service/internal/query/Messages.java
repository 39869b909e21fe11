/*
 * Looks up localized strings in one resource bundle: getClientString goes through ClientMessages
 * with this class as context, and getServerString reads the bundle loaded when the class
 * initializes. A missing key returns the key wrapped in exclamation marks, so "foo" becomes
 * "!foo!".
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.query.messages"; //$NON-NLS-1$
    /**
     * Loaded during class initialization, so a missing bundle fails the first use of this class.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final Messages SELF = new Messages();

	private Messages()
	{
	}

	public static String getClientString(String key)
    {
        try
        {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    public static String getServerString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

}
