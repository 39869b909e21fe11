/*
 * Looks up localized strings from the package's messages bundle, either through ClientMessages for
 * client-facing text or directly from the server ResourceBundle. Neither method throws when a key
 * is missing; each returns the key wrapped in '!' instead, e.g. "!Foo.BAR!".
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.roa.messages"; //$NON-NLS-1$

	/**
	 * Loaded during class initialization, so a missing bundle makes the class itself fail to load
	 * rather than return '!' strings.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(final String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (final MissingResourceException e) {
			return '!'+key+'!';
		}
	}

	public static String getServerString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			return '!'+key+'!';
		}
	}

}
