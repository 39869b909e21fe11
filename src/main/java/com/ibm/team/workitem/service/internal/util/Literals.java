package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

/**
 * Localized placeholder texts shown in place of missing, hidden or unknown values.
 */
public class Literals {
	public static String getUnassignedLiteral(LocalizationContext lc) {
		return Messages.getString(lc, "Literals.UNASSIGNED"); //$NON-NLS-1$
	}
	
	/**
	 * Localized string representing null
	 */
	public static String getNullLiteral(LocalizationContext lc) {
		return Messages.getString(lc, "Literals.NULL_VALUE"); //$NON-NLS-1$
	}
	
	/**
	 * Localized string representing no value due to no permission access
	 */
	public static String getNoPermissionLiteral(LocalizationContext lc) {
		return Messages.getString(lc, "Literals.NO_PERMISSION");
	}
	
	/**
	 * Localized string representing no value because none was found
	 */
	public static String getNotFoundLiteral(LocalizationContext lc) {
		return Messages.getString(lc, "Literals.NOT_FOUND");
	}
	
	/**
	 * Localized string representing the public context
	 * 
	 */
	public static String getPublicContextLiteral(LocalizationContext lc) {
		return Messages.getString(lc, "Literals.PUBLIC");
	}

	/**
	 * Localized string representing friendliness that a value is unknown
	 * 
	 * @param literal Unknown/unsupported value
	 * 
	 * @return A friendly string to indicate that a value was not understood
	 */
	public static String getUnknownLiteral(LocalizationContext lc, String literal) {
		// The message for the unknown key is bound with the literal as its argument.
		return NLS.bind(Messages.getString(lc, "Literals.UNKNOWN_LITERAL"), literal);
	}

}
