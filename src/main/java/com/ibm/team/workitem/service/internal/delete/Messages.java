/*
 * Looks up localized strings for work item deletion by key. The server form comes from a
 * ResourceBundle loaded once, and the client form goes through ClientMessages. In both cases a
 * missing key returns "!key!" instead of throwing.
 */
package com.ibm.team.workitem.service.internal.delete;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.delete.messages"; //$NON-NLS-1$

	/**
	 * Loaded in the static initializer, so a missing bundle stops the class from initializing
	 * instead of failing only one lookup.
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

	public static String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder().append('!').append(key).append('!').toString();
		}
	}

}
