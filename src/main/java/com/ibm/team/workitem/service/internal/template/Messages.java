/*
 * Resolves message keys against a resource bundle loaded once when the class is initialized. A key
 * missing from the bundle comes back wrapped in exclamation marks, so "title" becomes "!title!".
 */
package com.ibm.team.workitem.service.internal.template;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized messages from the template resource bundle
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.template.messages"; //$NON-NLS-1$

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
