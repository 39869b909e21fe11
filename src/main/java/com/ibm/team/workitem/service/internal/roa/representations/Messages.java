/*
 * Looks up localized strings in this package's messages bundle, which is loaded once when the
 * class is initialized.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private final static String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.roa.representations.messages"; //$NON-NLS-1$

	private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, such as "!foo!", instead of
			// throwing.
			return '!' + key + '!';
		}
	}
}
