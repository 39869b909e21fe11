/*
 * Looks up message text by key from a resource bundle loaded once, when the class initializes. A
 * missing key returns '!key!' instead of throwing, so the text still shows which key is missing.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages  {
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.importer.util.messages"; //$NON-NLS-1$

	/**
	 * If the bundle itself cannot be found, getBundle throws while the class initializes.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
