/*
 * Formats numeric attribute values with the decimal format built for the localization context, and
 * leaves null to the superclass.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.text.DecimalFormat;

public class FormattedNumberChangePresentation extends PrimitiveTypeChangePresentation {

	@Override
	protected String convertToString(LocalizationContext lc, Object value) {
		DecimalFormat format = (DecimalFormat)LocalizationContext.createDecimalFormat(lc);
		// Null must not reach DecimalFormat.format, which throws IllegalArgumentException for
		// anything that is not a Number.
		if (value == null) {
			return super.convertToString(lc, value);
		}
		return format.format(value);
	} 
}
