package com.ibm.team.workitem.service.internal.roa.mappings;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.roa.mappings.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded when the class initializes. If it is absent, class initialization
	 * fails, before any key lookup can run.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private Messages() {
		//empty constructor to prevent instantiation
	}

	/*
	 * Returns the message denoted by key in the messages bundle, or the key
	 * enclosed in '!' if the bundle has no such key
	 *
	 * @param key
	 *            The key string considered
	 * @return the message denoted by key in the resource bundle
	 */
	public static String getServerString(String key) {
		// A missing key returns "!key!" instead of throwing, so the gap shows up in the text
		// instead of failing the caller.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder(String.valueOf('!'))
				.append(key)
				.append('!')
				.toString();
		}
	}
}
