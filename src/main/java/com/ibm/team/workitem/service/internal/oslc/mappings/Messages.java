/*
 * Looks up strings in a resource bundle loaded once at class initialization; a missing key comes
 * back as the key between exclamation marks, for example "!foo!", instead of throwing.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Work item messages
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.oslc.mappings.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
