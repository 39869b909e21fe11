/*
 * Looks up localized strings from one resource bundle, either through ClientMessages for
 * client-facing text or directly from the bundle loaded at class initialization for server text.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.oslc.resources.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private static final Messages SELF = new Messages();
	
	private Messages() {
		// hide default constructor
	}

	public static String getClientString( String key) {
		try {
			return ClientMessages.getString( SELF, BUNDLE_NAME, key );
		} catch( MissingResourceException e ) {
			// A missing key yields the key wrapped in exclamation marks, so key X returns "!X!"
			// instead of throwing.
			return '!' + key + '!';
		}
	}
	
	public static String getServerString( String key) {
		try {
			return RESOURCE_BUNDLE.getString( key );
		} catch( MissingResourceException e ) {
			return '!' + key + '!';
		}
	}

}
