// Stand-in for the host platform's client message lookup: reads a bundle in the locale of the
// current request (the stand-in host serves the default locale).
package com.ibm.team.repository.service;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ClientMessages {

	/**
	 * Returns the text of <code>key</code> in the bundle <code>bundleName</code>, loaded by the
	 * class loader of <code>caller</code>; a missing key comes back between '!' marks.
	 */
	public static String getString(Object caller, String bundleName, String key) {
		try {
			ClassLoader loader = (caller instanceof Class ? (Class<?>) caller : caller.getClass()).getClassLoader();
			return ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/** The locales of the current client, most wanted first. */
	public static Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}
}
