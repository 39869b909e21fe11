/*
 * Looks up localized strings from a single properties bundle in three ways. getString uses the
 * caller's localization context and falls back to the client lookup when the context is null.
 * getServerString reads the bundle directly, and a missing key returns the key between exclamation
 * marks; for example, a missing key "X" becomes "!X!" instead of an exception.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.save.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
		//Do not instantiate this class
	}

	public static String getString(LocalizationContext context, String key)
	{
		if (context == null)
		{
			return getClientString(key);
		}
		else
		{
			return context.getString(Messages.class, BUNDLE_NAME, key);
		}
	}

	public static String getClientString(String key)
	{
	    return ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
	}

	public static String getServerString(String key)
	{
		try
		{
		    return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
		    return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
}
