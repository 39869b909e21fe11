/*
 * Looks up localized strings in this package's message bundle. getClientString goes through
 * ClientMessages with this class's instance, and getServerString reads the bundle loaded when the
 * class is initialized. A missing key returns the key wrapped in exclamation marks, such as
 * "!Some.KEY!", instead of throwing.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.roa.resources.messages"; //$NON-NLS-1$

	/**
	 * Loaded once during class initialization; if the bundle cannot be found, getBundle throws and
	 * the class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private static final Messages SELF = new Messages();

	private Messages() {
	}
	
	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// The string concatenation here keeps '!' + key from being computed as character
			// arithmetic, because key is a String.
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
