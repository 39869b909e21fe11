/*
 * Looks up message strings in this package's messages bundle. With a localization context the
 * lookup goes through that context, and without one through ClientMessages. Server strings come
 * directly from the bundle loaded at class initialization. In the last two paths a missing key
 * comes back wrapped in exclamation marks, so key "x" gives "!x!".
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.save.notify.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE= ResourceBundle.getBundle(BUNDLE_NAME);
	/**
	 * Sole instance of this class, passed to ClientMessages because the constructor is private.
	 */
	private static final Messages SELF  = new Messages();
	private Messages() {
	}

	public static String getString(LocalizationContext context, String key) {
		if (context == null) {
			return getClientString(key);
		}

		// With a context, missing keys are handled by the context's getString, not by the !key!
		// fallback below.
		return context.getString(Messages.class, BUNDLE_NAME, key);
	}
	
	/**
	 * Retrieves a client string.
	 * @param key the message key
	 */
	private static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// Because key is a String, '!' + key is string concatenation, not char arithmetic.
			return '!' + key + '!';
		}
	}
	
	public static String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
