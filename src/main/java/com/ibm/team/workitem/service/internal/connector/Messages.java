/*
 * Looks up localized connector strings by key, either from a ResourceBundle loaded once or through
 * ClientMessages. In both cases a missing key returns the key between exclamation marks, so "x"
 * becomes "!x!".
 */
package com.ibm.team.workitem.service.internal.connector;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.connector.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded during static initialization, so a missing bundle makes the class fail
	 * to initialize rather than failing a single lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			return new StringBuilder().append('!').append(key).append('!').toString();
		}
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder().append('!').append(key).append('!').toString();
		}
	}
	
}
