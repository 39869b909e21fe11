/*
 * Looks up message texts by key from a resource bundle that is loaded once, when the class
 * initializes.
 */
package com.ibm.team.workitem.service.internal.importer.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.importer.impl.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is returned marked instead of failing; for example, key X yields !X!.
			return '!' + key + '!';
		}
	}
}
