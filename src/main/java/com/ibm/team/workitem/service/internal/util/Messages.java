/*
 * Resolves localized strings from one bundle. A LocalizationContext looks up the key for its own
 * locale, and a null context falls back to ClientMessages.
 */
package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

/**
 * Localization for the work item services
 */
public class Messages {
	private Messages() {
	}
	
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.service.internal.util.messages"; //$NON-NLS-1$

	public static String getString(LocalizationContext context, String key) {
		if (context == null) {
			return getClientString(key);
		}
		return context.getString(Messages.class, BUNDLE_NAME, key);
	}
	
	public static String getClientString(String key) {
		return ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
	}
}
