/*
 * Looks up localized strings in this package's messages bundle, either directly or through
 * ClientMessages. A missing key returns the key wrapped in exclamation marks, e.g. "!FOO!".
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.oslc.representations.messages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes. If the bundle is missing, class initialization
	 * fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final Messages SELF = new Messages();
	
	private Messages() {
	}
	
	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
