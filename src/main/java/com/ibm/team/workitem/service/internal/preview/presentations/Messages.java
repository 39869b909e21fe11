/*
 * Looks up presentation strings in one resource bundle, either through ClientMessages for the
 * client or from the bundle loaded at class initialization; a missing key yields the key between
 * exclamation marks.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.preview.presentations.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private static final Messages SELF = new Messages();
	
    private Messages() {}

	public static String getClientString(String key)
	{
		try
		{
	       return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		}
		catch (MissingResourceException e)
		{
			// For the key "title" this returns "!title!", so a missing entry shows up in the
			// output instead of failing the call.
			return '!' + key + '!';
		}
	}

	public static String getString(String key)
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
